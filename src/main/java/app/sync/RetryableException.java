package app.sync;

/**
 * A SyncException that keeps one extra int alongside its message.
 */
public class RetryableException extends SyncException {
    private final int retryCount;

    public RetryableException(int retryDelay, String message) {
        super(message);
        this.retryCount = retryDelay;
    }
}
