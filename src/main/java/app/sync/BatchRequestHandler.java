package app.sync;

import java.util.Map;
import java.util.Queue;

import o3.e_2;
import o3.n_2;
import o3.s_2;
import p3.a_2;
import p3.c_2;
import p3.m_2;
import t4.d_2;

/**
 * Batch operations scoped to one session; loading and queueing may throw m_2, while readiness,
 * submit and cancel declare no checked exceptions.
 */
public interface BatchRequestHandler {
    Map<String, e_2> loadBatch(n_2 sessionId, s_2 response, d_2 context) throws m_2;
    Queue<a_2> queueBatch(Map<String, e_2> entries, n_2 sessionId, s_2 response, d_2 context) throws m_2;
    boolean isBatchReady(n_2 sessionId, s_2 response, d_2 context);
    void submitBatch(n_2 sessionId, c_2 session, d_2 context);
    void cancelBatch(n_2 sessionId, c_2 session, d_2 context);
}
