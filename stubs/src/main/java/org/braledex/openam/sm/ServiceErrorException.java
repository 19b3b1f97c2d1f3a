// Stand-in for the host server's exception for a validation that could not be carried out.
package org.braledex.openam.sm;

/**
 * Thrown by a validator when it cannot check a configuration.
 */
public class ServiceErrorException extends Exception {

    public ServiceErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
