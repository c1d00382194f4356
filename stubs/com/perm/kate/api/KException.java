/*
 * Stand-in for the VK API client library's KException (com.perm.kate.api), which no registry
 * serves: thrown by Api when the VK API replies with an error.
 */
package com.perm.kate.api;

public class KException extends Exception {
    private static final long serialVersionUID = 1L;

    public final int error_code;

    public KException(int errorCode, String message) {
        super(message);
        error_code = errorCode;
    }
}
