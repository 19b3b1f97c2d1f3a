// Stand-in for the host server's exception for a validation that could not be carried out.
package org.braledex.openam.sm;

/**
 * Thrown by a validator when it cannot check a configuration.
 */
public class ServiceErrorException extends Exception {

    /**
     * Creates the exception.
     *
     * @param message what failed
     * @param cause the cause
     */
    public ServiceErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
