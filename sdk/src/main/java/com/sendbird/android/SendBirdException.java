/*
 * An exception that carries an integer code alongside its message or cause, plus package-private
 * checks that class codes as session expiry or token revocation.
 */
package com.sendbird.android;

public class SendBirdException extends Exception {
    private final int code;

    public SendBirdException(String message, int code) {
        super(message);
        this.code = code;
    }

    public SendBirdException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }

    public SendBirdException(Throwable cause) {
        // Keeps a wrapped SendBirdException's code, so wrapping one with 400302 still reads
        // 400302; any other cause gives 0.
        this(cause, cause instanceof SendBirdException ? ((SendBirdException) cause).getCode() : 0);
    }

    public int getCode() {
        return code;
    }

    /**
     * 400302: the access token expired. 400309: the session key expired.
     */
    static boolean isSessionExpirationError(int code) {
        return code == 400302 || code == 400309;
    }

    boolean isSessionExpirationError() {
        return isSessionExpirationError(code);
    }

    boolean isTokenRevoked() {
        return code == 400310;
    }
}
