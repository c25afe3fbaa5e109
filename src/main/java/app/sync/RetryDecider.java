/*
 * Declares whether an IOException on a given attempt number should be retried.
 */
package app.sync;

import java.io.IOException;

import cz.msebera.android.httpclient.protocol.HttpContext;

public interface RetryDecider {
    boolean shouldRetryIo(IOException exception, int attempt, HttpContext context);
}
