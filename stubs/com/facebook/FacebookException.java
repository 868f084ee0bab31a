// Stand-in for the Facebook SDK's error of the login and the dialogs.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
