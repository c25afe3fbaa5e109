/*
 * Declares running a request and passing its response to a parser; the call returns whatever type
 * the parser produces.
 */
package app.sync;

import java.io.IOException;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.client.ClientProtocolException;

public interface RequestExecutor {
    <T> T execute(HttpUriRequest request, ResponseParser<? extends T> parser) throws IOException, ClientProtocolException;
}
