/*
 * Tracks when the next banner attempt may run. A start sets a 60 s wait, and network retries wait
 * 60 s and then 120 s. Only two retries are allowed until entered or loaded resets the count.
 */
package kg.oppa.scan;

final class BannerPolicy {
    private int retries;
    private long earliest;

    static boolean fits(int widthPx, int heightPx, float density) {
        if (density <= 0f) return false;
        int minimum = Math.round(320f * density);
        return widthPx >= minimum && heightPx >= minimum;
    }

    void entered() {
        retries = 0;
    }

    void loaded() {
        retries = 0;
    }

    void started(long now) {
        earliest = now + 60_000L;
    }

    long delay(long now) {
        return Math.max(0L, earliest - now);
    }

    boolean retryNetwork(long now) {
        if (retries >= 2) return false;
        long wait = 60_000L << retries;
        retries++;
        earliest = now + wait;
        return true;
    }
}
