package app.sync;

import java.io.IOException;

import t4.d_2;

/**
 * Decides per I/O failure whether to retry, given the attempt number.
 */
public interface RetryDecider {
    boolean shouldRetryIo(IOException exception, int attempt, d_2 context);
}
