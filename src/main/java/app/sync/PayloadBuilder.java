package app.sync;

import t4.d_2;

/**
 * The payload is untyped, so callers must cast the result.
 */
public interface PayloadBuilder {
    Object buildPayload(d_2 ctx);
}
