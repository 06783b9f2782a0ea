// Stand-in for Facebook Account Kit in this project (not the real library).
package com.facebook.accountkit;

/**
 * A sign-in error. Callers read its message as {@code error.b().b().a()}; in this stand-in the
 * error is its own detail, so b() returns the error itself and a() its message.
 */
public class AccountKitError {

    private final String message;

    public AccountKitError(String message) {
        this.message = message;
    }

    /** The error's detail (the error itself here). */
    public AccountKitError b() {
        return this;
    }

    /** The error's message text. */
    public String a() {
        return message;
    }

    @Override
    public String toString() {
        return "AccountKitError: " + message;
    }
}
