/*
 * Carries the outcome of a login or trial request from a background task to the main thread:
 * either an account or an error message, never both.
 */
package app.auth;

import app.license.UserAccount;

public class AuthResult {
    private UserAccount session;
    private String error;

    public AuthResult(UserAccount session) {
        this.session = session;
        this.error = null;
    }

    public synchronized String getError() {
        return error;
    }

    public synchronized UserAccount getSession() {
        return session;
    }

    public AuthResult(String error) {
        this.session = null;
        this.error = error;
    }
}
