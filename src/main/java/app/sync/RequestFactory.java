/*
 * Declares building a follow-up request from a request and its previous response, within an HTTP
 * context.
 */
package app.sync;

import cz.msebera.android.httpclient.ProtocolException;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.protocol.HttpContext;

public interface RequestFactory {
    /**
     * canBuild lets callers check before building; both methods may throw ProtocolException.
     */
    HttpUriRequest buildRequest(HttpRequest spec, HttpResponse previousResponse, HttpContext context) throws ProtocolException;

    /**
     * Takes the same three arguments as buildRequest, so a caller can pass them to both unchanged.
     */
    boolean canBuild(HttpRequest spec, HttpResponse previousResponse, HttpContext context) throws ProtocolException;
}
