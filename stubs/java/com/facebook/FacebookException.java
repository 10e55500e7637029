/* Stand-in for the Facebook SDK (no Facebook app or Graph server is here); README.md lists it. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
