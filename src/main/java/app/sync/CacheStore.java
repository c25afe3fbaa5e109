package app.sync;

import java.util.Date;
import java.util.List;

import e4.c_2;

/**
 * Expiry is decided from a supplied expiry date, not from an entry.
 */
public interface CacheStore {
    public List<c_2> getEntries();
    public void store(c_2 entry);
    boolean isExpired(Date expiresAt);
}
