package app.sync;

import a4.b_2;

/**
 * Success and failure both receive the same result type.
 */
public interface ResponseCallback {
    void onSuccess(b_2 result);
    void onFailure(b_2 result);
}
