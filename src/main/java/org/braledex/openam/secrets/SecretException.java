package org.braledex.openam.secrets;

import org.braledex.openam.annotations.EvolvingAll;

/**
 * Thrown when secrets cannot be provided. It is unchecked, so it can be thrown from inside lambdas.
 */
@EvolvingAll
public class SecretException extends RuntimeException {

    /**
     * Construct a SecretException.
     * @param message Message to be contained by the exception.
     */
    public SecretException(String message) {
        super(message);
    }

    /**
     * Construct a SecretException.
     * @param message Message to be contained by the exception.
     * @param cause The cause of the exception.
     */
    public SecretException(String message, Throwable cause) {
        super(message, cause);
    }
}
