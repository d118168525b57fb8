// Stand-in for the Facebook 3.x SDK's FacebookException: a plain unchecked exception.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
