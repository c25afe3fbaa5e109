package app.sync;

import o3.s_2;
import t4.d_2;

/**
 * Retry is decided from the response and attempt count, with getDelay giving the wait.
 */
public interface TimedRetryPolicy {
    boolean shouldRetryAfter(s_2 response, int attempts, d_2 ctx);
    long getDelay();
}
