/*
 * Stand-in for the Facebook SDK 3.x (sign-in and sharing can't be reached here).
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException() {
    }

    public FacebookException(String message) {
        super(message);
    }
}
