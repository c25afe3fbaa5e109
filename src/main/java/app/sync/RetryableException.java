package app.sync;

import cz.msebera.android.httpclient.client.ClientProtocolException;

/**
 * A ClientProtocolException that keeps one extra int alongside its message.
 */
public class RetryableException extends ClientProtocolException {
    private final int retryCount;

    public RetryableException(int retryDelay, String message) {
        super(message);
        this.retryCount = retryDelay;
    }
}
