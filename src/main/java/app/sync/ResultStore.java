/*
 * Declares saving and loading Credentials keyed by an AuthScope.
 */
package app.sync;

import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.Credentials;

public interface ResultStore {
    void saveResult(AuthScope key, Credentials result);
    Credentials loadResult(AuthScope key);
}
