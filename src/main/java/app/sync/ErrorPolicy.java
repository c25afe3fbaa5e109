/*
 * Declares checks for retrying after a throwable and for recovering from a response.
 */
package app.sync;

import cz.msebera.android.httpclient.HttpResponse;

public interface ErrorPolicy {
    boolean shouldRetry(Throwable error);
    boolean isRecoverable(HttpResponse response);
}
