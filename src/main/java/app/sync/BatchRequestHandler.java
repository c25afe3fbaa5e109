/*
 * Declares batch operations keyed by an HttpHost. Loading, queueing and readiness checks work from
 * a response and its HTTP context.
 */
package app.sync;

import java.util.Map;
import java.util.Queue;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.auth.AuthOption;
import cz.msebera.android.httpclient.auth.AuthScheme;
import cz.msebera.android.httpclient.auth.MalformedChallengeException;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * Batch operations scoped to one session; loading and queueing may throw
 * MalformedChallengeException, while readiness, submit and cancel declare no checked exceptions.
 */
public interface BatchRequestHandler {
    Map<String, Header> loadBatch(HttpHost sessionId, HttpResponse response, HttpContext context) throws MalformedChallengeException;
    /**
     * queueBatch accepts a Map of the same type that loadBatch returns, so a caller can pass one
     * straight into the other.
     */
    Queue<AuthOption> queueBatch(Map<String, Header> entries, HttpHost sessionId, HttpResponse response, HttpContext context) throws MalformedChallengeException;
    boolean isBatchReady(HttpHost sessionId, HttpResponse response, HttpContext context);
    /**
     * Submit and cancel take an AuthScheme session instead of a response.
     */
    void submitBatch(HttpHost sessionId, AuthScheme session, HttpContext context);
    void cancelBatch(HttpHost sessionId, AuthScheme session, HttpContext context);
}
