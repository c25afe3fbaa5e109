package app.sync;

import java.io.IOException;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;

/**
 * Turns a response into T and may fail with ClientProtocolException or IOException.
 */
public interface ResponseParser<T> {
    T parse(HttpResponse response) throws ClientProtocolException, IOException;
}
