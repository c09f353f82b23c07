/*
 * Checks corner capture in two ways. stable decides whether a stream of hit points on one surface
 * has held still long enough, and records the median x and z it settled on. problem validates a
 * finished outline of integer points. stable keeps a nine-sample ring that is cleared when the
 * surface, timing or input breaks. median and drift share one scratch array.
 */
package kg.oppa.scan;

import java.util.Arrays;

final class CaptureGuard {
    static final int SAMPLES = 9;
    private final float[] xs = new float[SAMPLES];
    private final float[] ys = new float[SAMPLES];
    private final float[] zs = new float[SAMPLES];
    private final float[] sorted = new float[SAMPLES];
    private Object surface;
    private long last;
    private int slot;
    private int count;
    private float xMedian;
    private float zMedian;

    void clear() {
        slot = 0;
        count = 0;
        last = 0L;
        surface = null;
    }

    float x() { return xMedian; }
    float z() { return zMedian; }
    int samples() { return count; }

    /**
     * Each test must pass in order. First, all 9 samples lie within 0.018 of each other in 3D.
     * Next, the median drift from oldest to newest is within 0.007 in x-z. Last, the latest point
     * lies within 0.012 of the x-z median.
     */
    boolean stable(Object target, float x, float y, float z, long sample) {
        if (target == null || !Float.isFinite(y) || !Float.isFinite(x) || !Float.isFinite(z) || sample <= 0L) {
            clear();
            return false;
        }
        // Start over on another surface, when time runs backwards or frames are more than 0.18 s apart.
        if (!target.equals(surface) || sample - last > TrackingWindow.MAX_GAP_NS || sample < last) clear();
        if (sample == last) return false;
        surface = target;
        xs[slot] = x;
        ys[slot] = y;
        zs[slot] = z;
        slot = (slot + 1) % SAMPLES;
        last = sample;
        count = Math.min(SAMPLES, count + 1);
        if (count < SAMPLES) return false;
        for (int first = 0; first < count; first++) {
            for (int second = 0; second < first; second++) {
                double spread = Math.hypot(Math.hypot(xs[first] - xs[second], zs[first] - zs[second]), ys[first] - ys[second]);
                if (spread > 0.018) return false;
            }
        }
        if (Math.hypot(drift(xs), drift(zs)) > 0.007) return false;
        xMedian = median(xs);
        zMedian = median(zs);
        return Math.hypot(x - xMedian, z - zMedian) <= 0.012;
    }

    private float median(float[] values) {
        System.arraycopy(values, 0, sorted, 0, SAMPLES);
        Arrays.sort(sorted);
        return sorted[SAMPLES / 2];
    }

    // Median of the three oldest samples against the median of the three newest.
    private float drift(float[] values) {
        // Once the ring is full, slot points at the oldest sample. Offsets 0-2 pick the three
        // oldest and offsets 6-8 the three newest, and sorted[1] and sorted[4] are their medians.
        for (int index = 0; index < 6; index++) sorted[index] = values[(slot + index + (index < 3 ? 0 : 3)) % SAMPLES];
        Arrays.sort(sorted, 0, 3);
        Arrays.sort(sorted, 3, 6);
        return sorted[4] - sorted[1];
    }

    static boolean goodView(float nearest, float farthest) {
        return Float.isFinite(nearest) && nearest >= 0.45f && nearest <= 4f
                && farthest >= 0.45f && farthest >= nearest * 0.35f;
    }

    static String problem(int[][] points, boolean closed) {
        int corners = points.length;
        if (corners > AnchorSurvey.LIMIT) return "Слишком много углов.";
        for (int[] point : points) {
            // Casting to long before abs keeps Integer.MIN_VALUE from staying negative and
            // slipping under the limit.
            if (point.length != 2 || Math.abs((long) point[0]) > 200_000L || Math.abs((long) point[1]) > 200_000L) {
                return "Угол слишком далеко от начала. Проверьте контур.";
            }
        }
        if (closed && corners < 3) return "Нужно хотя бы три угла.";
        // An open path with n corners has n-1 walls; a closed one adds the wall from the last
        // corner back to the first.
        int segments = closed ? corners : corners - 1;
        long doubledArea = 0L;
        for (int start = 0; start < segments; start++) {
            int[] first = points[start];
            int[] second = points[(start + 1) % corners];
            double length = Math.hypot(second[0] - first[0], second[1] - first[1]);
            if (length < 100.0 || length > 100_000.0) return "Проверьте длину стены и расстояние между углами.";
            doubledArea += (long) first[0] * second[1] - (long) second[0] * first[1];
            if (start + 1 < segments || closed) {
                int[] next = points[(start + 2) % corners];
                int side = side(first, second, next);
                // When next is collinear (side 0), a positive dot product of the two walls seen
                // from the shared corner means next lies back along the previous wall, e.g.
                // (0,0),(1000,0),(500,0) gives 500000.
                long insideBend = (long) (first[0] - second[0]) * (next[0] - second[0])
                        + (long) (first[1] - second[1]) * (next[1] - second[1]);
                if (side == 0 && insideBend > 0L) return "Стена возвращается по предыдущей. Отмените лишний угол.";
            }
            for (int other = start + 2; other < segments; other++) {
                // In a closed outline the first and last walls share corner 0, so meeting there is
                // not a crossing.
                if (closed && start == 0 && other == segments - 1) continue;
                int[] third = points[other];
                int[] fourth = points[(other + 1) % corners];
                boolean boxes = overlap(first[0], second[0], third[0], fourth[0])
                        && overlap(first[1], second[1], third[1], fourth[1]);
                // Each wall's ends must lie on opposite sides of, or on, the other's line.
                // Combined with the bounding-box overlap, this also catches collinear overlaps and
                // touching ends.
                boolean crosses = side(first, second, third) * side(first, second, fourth) <= 0
                        && side(third, fourth, first) * side(third, fourth, second) <= 0;
                if (boxes && crosses) return "Стены пересекаются. Обходите углы по порядку.";
            }
        }
        // The shoelace sum is doubled: a 300×400 rectangle gives 240000 and passes, and a 300×300
        // one gives 180000 and fails.
        if (closed && Math.abs(doubledArea) < 200_000L) return "Контур слишком мал. Проверьте углы.";
        return null;
    }

    /**
     * Sign of the cross product: positive on one side of start-to-end, negative on the other, 0 on
     * the line.
     */
    private static int side(int[] start, int[] end, int[] point) {
        return Long.signum((long) (end[0] - start[0]) * (point[1] - start[1])
                - (long) (end[1] - start[1]) * (point[0] - start[0]));
    }

    private static boolean overlap(int a, int b, int c, int d) {
        return Math.max(Math.min(a, b), Math.min(c, d)) <= Math.min(Math.max(a, b), Math.max(c, d));
    }
}
