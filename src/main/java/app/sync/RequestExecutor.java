package app.sync;

import java.io.IOException;

import t3.k_2;

/**
 * Returns whatever the given parser produces; I/O and sync failures propagate to the caller.
 */
public interface RequestExecutor {
    <T> T execute(k_2 request, ResponseParser<? extends T> parser) throws IOException, SyncException;
}
