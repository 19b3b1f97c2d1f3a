// Stand-in for the host server's configuration exception: configuration cannot be read or saved.
package com.sun.identity.sm;

/**
 * Thrown when configuration cannot be read or saved.
 */
public class SMSException extends Exception {

    public SMSException(String message) {
        super(message);
    }

    public SMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
