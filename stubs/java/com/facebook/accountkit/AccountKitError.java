// Stand-in for Facebook Account Kit in this project (not the real library).
package com.facebook.accountkit;

/**
 * A sign-in error. Callers read its message as {@code error.getErrorType().getMessage()}; in this
 * stand-in the error is its own detail, so getErrorType() returns the error itself.
 */
public class AccountKitError {

    private final String message;

    public AccountKitError(String message) {
        this.message = message;
    }

    /** The error's detail (the error itself here). */
    public AccountKitError getErrorType() {
        return this;
    }

    /** The error's message text. */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AccountKitError: " + message;
    }
}
