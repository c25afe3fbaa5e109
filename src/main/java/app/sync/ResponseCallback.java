/*
 * Declares success and failure notifications, each carrying an HttpRoute.
 */
package app.sync;

import cz.msebera.android.httpclient.conn.routing.HttpRoute;

public interface ResponseCallback {
    void onSuccess(HttpRoute result);
    void onFailure(HttpRoute result);
}
