/*
 * Allows at most max actions per key within a sliding time window, keeping each key's recent hit
 * times in a deque. allow prunes and appends inside one compute call, so concurrent calls for one
 * key see a consistent deque. cleanup removes keys that have gone quiet.
 */
package de.peltalix.guestbook.security;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sliding-window rate limiter keyed by an arbitrary string. In-memory: counts reset on restart
 * and are not shared across processes.
 */
public final class RateLimiter {

    private final int max;
    private final Duration window;
    private final Clock clock;
    /**
     * Each deque holds millisecond timestamps in ascending order, oldest first, and never more
     * than max of them.
     */
    private final Map<String, Deque<Long>> hits = new ConcurrentHashMap<>();

    public RateLimiter(int max, Duration window, Clock clock) {
        this.max = max;
        this.window = window;
        this.clock = clock;
    }

    /** True if the key may act now; records the hit atomically, drops it when capped. */
    public boolean allow(String key) {
        long now = clock.millis();
        long limit = now - window.toMillis();
        // A one-element array lets the compute lambda report the decision back to the caller.
        boolean[] ok = new boolean[1];
        hits.compute(key, (k, q) -> {
            if (q == null) {
                q = new ArrayDeque<>();
            }
            // A hit is dropped once it is at least a full window old. With a 60-second window, a
            // hit at 0 s no longer counts at 60 s.
            while (!q.isEmpty() && q.peekFirst() <= limit) {
                q.pollFirst();
            }
            // Rejected attempts are not recorded, so with max 3, hits at 0, 10 and 20 s block a
            // try at 30 s, and a try at 60 s is allowed again. A max of zero or less never allows.
            if (q.size() < max) {
                q.addLast(now);
                ok[0] = true;
            }
            return q;
        });
        return ok[0];
    }

    /** Drop keys that have no hits inside the window — bounds memory by the active key count. */
    public void cleanup() {
        long limit = clock.millis() - window.toMillis();
        for (String key : hits.keySet()) {
            hits.computeIfPresent(key, (k, q) -> {
                Long last = q.peekLast();
                // Returning null removes the key. Only the newest hit is checked, so a key is kept
                // while any hit is still inside the window.
                return last != null && last > limit ? q : null;
            });
        }
    }
}
