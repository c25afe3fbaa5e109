/*
 * Declares a store of cookie entries that can list entries, add an entry and test an expiry date.
 */
package app.sync;

import java.util.Date;
import java.util.List;

import cz.msebera.android.httpclient.cookie.Cookie;

public interface CacheStore {
    public List<Cookie> getEntries();
    public void store(Cookie entry);
    boolean isExpired(Date expiresAt);
}
