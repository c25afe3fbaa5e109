/*
 * Declares one method that builds an untyped payload from an HTTP context.
 */
package app.sync;

import cz.msebera.android.httpclient.protocol.HttpContext;

public interface PayloadBuilder {
    Object buildPayload(HttpContext ctx);
}
