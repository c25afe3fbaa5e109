package app.sync;

import o3.n_2;
import p3.c_2;

/**
 * Creates, attaches and closes sessions, each addressed by a session id.
 */
public interface SessionHandler {
    c_2 createSession(n_2 sessionId);
    void closeSession(n_2 sessionId);
    void attachSession(n_2 sessionId, c_2 session);
}
