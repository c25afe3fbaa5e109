/*
 * Declares whether to retry a response after some number of attempts, plus a delay as a long.
 */
package app.sync;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.protocol.HttpContext;

public interface TimedRetryPolicy {
    boolean shouldRetryAfter(HttpResponse response, int attempts, HttpContext ctx);
    long getDelay();
}
