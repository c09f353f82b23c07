/*
 * Classifies tracking samples by how steadily frame timestamps advance: frame and arrival times
 * must both move forward by at most 180 ms, else the run restarts, and six advancing frames in a
 * row are needed for FRESH.
 */
package kg.oppa.scan;

final class TrackingWindow {
    enum State { LOST, RECOVERING, FRESH, REPEATED, STALLED }
    static final long MAX_GAP_NS = 180_000_000L;
    private long lastArrival;
    private long lastFrame;
    private int consecutive;

    void reset() { lastArrival = 0; lastFrame = 0; consecutive = 0; }

    State observe(boolean localValid, long measuredFrameNs, long arrivalNs) {
        if (!localValid || measuredFrameNs <= 0) { reset(); return State.LOST; }
        if (lastFrame != 0 && (arrivalNs < lastArrival || arrivalNs - lastArrival > MAX_GAP_NS
                || measuredFrameNs < lastFrame || measuredFrameNs - lastFrame > MAX_GAP_NS)) {
            consecutive = 0;
        }
        // A repeated frame reads STALLED right after the run was broken by a gap, and REPEATED
        // otherwise.
        if (measuredFrameNs == lastFrame) return consecutive == 0 ? State.STALLED : State.REPEATED;
        lastFrame = measuredFrameNs;
        lastArrival = arrivalNs;
        consecutive = Math.min(6, consecutive + 1);
        return consecutive == 6 ? State.FRESH : State.RECOVERING;
    }

    static boolean expired(long eventNs, long nowNs) {
        return nowNs < eventNs || nowNs - eventNs > MAX_GAP_NS;
    }
}
