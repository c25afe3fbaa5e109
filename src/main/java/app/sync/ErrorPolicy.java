package app.sync;

import o3.s_2;

/**
 * Thrown errors and received responses are judged by separate methods.
 */
public interface ErrorPolicy {
    boolean shouldRetry(Throwable error);
    boolean isRecoverable(s_2 response);
}
