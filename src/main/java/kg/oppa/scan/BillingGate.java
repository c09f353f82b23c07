/*
 * Tracks purchase state as a state machine guarded by a revision counter. Every change through
 * invalidate bumps revision and drops cached prices and any prepared purchase. Callers pass back
 * the revision they saw, and current makes stale callbacks do nothing. A check runs as refresh,
 * then entitlements to learn the owned level, then catalog with the store's quotes. catalog either
 * publishes prices or, when a prepared purchase kept its earlier quote, moves to OPENING and
 * returns the kind.
 */
package kg.oppa.scan;

import java.util.HashMap;
import java.util.Map;

final class BillingGate {
    enum Status {SETUP, CHECKING, READY, CHANGED, OPENING, CONFIRMING, PENDING, OFFLINE, NO_PRICES, UNVERIFIED, CLOSED}

    static final class Quote {
        final String price;
        final String currency;
        final long micros;
        final String plan;

        Quote(String price, String currency, long micros, String plan) {
            this.price = price;
            this.currency = currency;
            this.micros = micros;
            this.plan = plan;
        }

        /**
         * A null quote, such as a kind missing from the new catalog, never matches.
         */
        boolean matches(Quote other) {
            return other != null && micros == other.micros && currency.equals(other.currency)
                    && plan.equals(other.plan) && price.equals(other.price);
        }
    }

    private final Map<String, Quote> quotes = new HashMap<>();
    private Status status;
    private int revision;
    private boolean confirmedFree;
    private boolean awaiting;
    private volatile int level;
    private String requested;
    private Quote expected;

    BillingGate(boolean remove) {
        this(remove, false);
    }

    /**
     * When premium is false the gate stays in SETUP, where refresh and result do nothing and ads
     * are allowed.
     */
    BillingGate(boolean premium, boolean notice) {
        status = premium ? Status.CHECKING : Status.SETUP;
        awaiting = premium && notice;
    }

    boolean waitingForStore() {
        return awaiting;
    }

    int level() {
        return level;
    }

    Status status() {
        return status;
    }

    int revision() {
        return revision;
    }

    boolean current(int seen) {
        return seen == revision && status != Status.CLOSED;
    }

    boolean adsAllowed() {
        // && binds tighter than ||, so SETUP alone allows ads. Otherwise ads need a confirmed free
        // level with nothing awaiting.
        return status == Status.SETUP || confirmedFree && !awaiting && level == 0;
    }

    boolean canBuy() {
        return level == 0 && !awaiting && (status == Status.READY || status == Status.CHANGED);
    }

    Map<String, String> prices() {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Quote> entry : quotes.entrySet()) result.put(entry.getKey(), entry.getValue().price);
        return result;
    }

    private int invalidate(Status next) {
        revision++;
        status = next;
        quotes.clear();
        confirmedFree = false;
        requested = null;
        expected = null;
        return revision;
    }

    int refresh() {
        if (status == Status.CLOSED || status == Status.SETUP) return -1;
        return invalidate(Status.CHECKING);
    }

    /**
     * refresh clears requested and expected, so they are set after it. The returned token is the
     * revision that the following entitlements and catalog calls must carry. Returns -1 when seen
     * is stale, buying is blocked or kind has no quote.
     */
    int prepare(String kind, int seen) {
        if (seen != revision || !canBuy() || !quotes.containsKey(kind)) return -1;
        Quote quote = quotes.get(kind);
        int token = refresh();
        requested = kind;
        expected = quote;
        return token;
    }

    boolean preparing() {
        return requested != null;
    }

    void close() {
        invalidate(Status.CLOSED);
    }

    void offline(int seen) {
        if (current(seen) && status != Status.SETUP) invalidate(Status.OFFLINE);
    }

    void result(boolean pending) {
        if (status == Status.CLOSED || status == Status.SETUP) return;
        awaiting = pending;
        invalidate(pending ? Status.CONFIRMING : Status.CHECKING);
    }

    /**
     * Acts only on the current CHECKING round. Unverified or pending results move to a waiting
     * state and return false. So does a still-awaited purchase that reports level 0 without
     * confirmation. Otherwise awaiting ends, a paid level drops any prepared purchase, and true
     * lets catalog follow.
     */
    boolean entitlements(int seen, int nextLevel, boolean pending, boolean unverified, boolean wasConfirmed) {
        if (!current(seen) || status != Status.CHECKING) return false;
        if (unverified) {
            awaiting = true;
            level = nextLevel;
            invalidate(Status.UNVERIFIED);
            return false;
        }
        level = nextLevel;
        if (pending) {
            awaiting = true;
            invalidate(Status.PENDING);
            return false;
        }
        if (awaiting && level == 0 && !wasConfirmed) {
            invalidate(Status.CONFIRMING);
            return false;
        }
        awaiting = false;
        confirmedFree = level == 0;
        if (level > 0) {
            requested = null;
            expected = null;
        }
        return true;
    }

    String catalog(int seen, Map<String, Quote> received) {
        // Proceeds only after entitlements succeeded in this round, meaning level 0 was confirmed
        // or a paid level is set.
        if (!current(seen) || status != Status.CHECKING || !confirmedFree && level == 0) return null;
        String kind = requested;
        // The purchase opens only if the price seen before is still the same.
        boolean unchanged = kind != null && expected.matches(received.get(kind)) && level == 0 && !awaiting;
        requested = null;
        expected = null;
        if (unchanged) {
            status = Status.OPENING;
            confirmedFree = false;
            awaiting = true;
            return kind;
        }
        quotes.putAll(received);
        // A prepared kind whose quote differed ends in CHANGED rather than READY.
        status = quotes.isEmpty() ? Status.NO_PRICES : kind != null ? Status.CHANGED : Status.READY;
        return null;
    }
}
