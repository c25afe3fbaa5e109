package app.sync;

import java.io.IOException;

import o3.s_2;

/**
 * Turns a response into T and may fail with SyncException or IOException.
 */
public interface ResponseParser<T> {
    T parse(s_2 response) throws SyncException, IOException;
}
