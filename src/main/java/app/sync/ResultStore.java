package app.sync;

import p3.e_2;
import p3.k_2;

/**
 * Results are saved and loaded by key; implementations decide what a missing key returns.
 */
public interface ResultStore {
    void saveResult(e_2 key, k_2 result);
    k_2 loadResult(e_2 key);
}
