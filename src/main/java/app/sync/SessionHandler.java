/*
 * Declares creating, closing and attaching an AuthScheme session keyed by an HttpHost.
 */
package app.sync;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.auth.AuthScheme;

public interface SessionHandler {
    AuthScheme createSession(HttpHost sessionId);
    void closeSession(HttpHost sessionId);
    void attachSession(HttpHost sessionId, AuthScheme session);
}
