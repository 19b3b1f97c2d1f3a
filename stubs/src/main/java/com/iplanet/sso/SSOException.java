// Stand-in for the host server's session exception: a session token is missing or not valid.
package com.iplanet.sso;

/**
 * Thrown when a session token cannot be used.
 */
public class SSOException extends Exception {

    public SSOException(String message) {
        super(message);
    }
}
