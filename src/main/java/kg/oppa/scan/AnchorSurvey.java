/*
 * Holds up to 30 floor corners and checks that they stay put. append stores each new corner's x-z
 * distances to the earlier corners. check compares current positions with those stored distances
 * and a shared height band, and sameFloor reuses that band. settled waits for every pairwise
 * distance to hold steady over six recent frames. Adding or removing a corner clears that frame
 * window.
 */
package kg.oppa.scan;

final class AnchorSurvey {
    static final int LIMIT = 30;
    static final double FLOOR_RANGE = 0.06;
    private static final int WINDOW = 6;

    /**
     * Only the lower triangle is used: row i holds the x-z distance from corner i to each earlier
     * corner, written once when i is appended.
     */
    private final double[][] reference = new double[LIMIT][LIMIT];
    // One row per recent frame, one column per pair of corners.
    private final float[][] distances = new float[WINDOW][LIMIT * (LIMIT - 1) / 2];
    private int cursor;
    private int filled;
    private long stamp;
    private double low;
    private double high;

    private int count;

    void resetWindow() {
        cursor = 0;
        filled = 0;
        stamp = 0L;
    }

    /**
     * Needs at least three corners. With 4 corners each frame fills 6 pairs, and true comes only
     * once six rows exist and every pair varies by at most 0.012 across them. A NaN or infinite
     * distance makes the maximum non-finite and fails.
     */
    boolean settled(float[] x, float[] y, long sample) {
        if (count < 3 || sample <= 0L) {
            resetWindow();
            return false;
        }
        if (sample == stamp) return false;
        // Start over when time runs backwards or frames are more than 0.18 s apart.
        if (sample < stamp || sample - stamp > TrackingWindow.MAX_GAP_NS) resetWindow();
        stamp = sample;
        int offset = 0;
        for (int index = 1; index < count; index++) {
            for (int before = 0; before < index; before++, offset++) {
                distances[cursor][offset] = (float) Math.hypot(x[index] - x[before], y[index] - y[before]);
            }
        }
        cursor = (cursor + 1) % WINDOW;
        filled = Math.min(WINDOW, filled + 1);
        if (filled < WINDOW) return false;
        for (int pair = 0; pair < offset; pair++) {
            float minimum = distances[0][pair];
            float maximum = minimum;
            for (int row = 1; row < WINDOW; row++) {
                minimum = Math.min(minimum, distances[row][pair]);
                maximum = Math.max(maximum, distances[row][pair]);
            }
            if (!Float.isFinite(maximum) || maximum - minimum > 0.012f) return false;
        }
        return true;
    }

    void removeLast() {
        if (count > 0) count--;
        resetWindow();
    }

    /**
     * count must be below LIMIT, because index count becomes the new corner's row.
     */
    void append(float[] x, float[] z, float nx, float nz) {
        for (int before = 0; before < count; before++) {
            reference[count][before] = Math.hypot(nx - x[before], nz - z[before]);
        }
        resetWindow();
        count++;
    }

    /**
     * Tests against the band from the last check: low 1.00, high 1.03 and newY 1.08 give a 0.08
     * span, above 0.06, so the result is false.
     */
    boolean sameFloor(float newY) {
        if (!Float.isFinite(newY)) return false;
        if (count == 0) return true;
        double nextLow = Math.min(low, newY);
        double nextHigh = Math.max(high, newY);
        return nextHigh - nextLow <= FLOOR_RANGE;
    }

    String check(float[] x, float[] y, float[] z) {
        if (count == 0) return null;
        low = high = y[0];
        for (int index = 0; index < count; index++) {
            if (!Float.isFinite(x[index]) || !Float.isFinite(y[index]) || !Float.isFinite(z[index])) {
                return "Не удалось определить угол " + (index + 1) + ". Вернитесь к нему.";
            }
            low = Math.min(low, y[index]);
            high = Math.max(high, y[index]);
            if (high - low > FLOOR_RANGE) return "Углы на разной высоте. Проверьте угол " + (index + 1) + " или отмените его.";
            for (int before = 0; before < index; before++) {
                double expected = reference[index][before];
                double current = Math.hypot(x[index] - x[before], z[index] - z[before]);
                // The tolerance is the larger of 0.04 and 1% of the stored distance, so 2.0 allows
                // 0.04 and 5.0 allows 0.05.
                if (Math.abs(expected - current) > Math.max(0.04, expected * 0.01)) {
                    return "Сместились углы " + (before + 1) + " и " + (index + 1) + ". Покажите их снова или отмените последние точки.";
                }
            }
        }
        return null;
    }
}
