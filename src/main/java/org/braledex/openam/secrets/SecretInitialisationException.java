package org.braledex.openam.secrets;

import org.braledex.openam.annotations.EvolvingAll;

/**
 * Thrown when a secret store, or the secret stores of a scope, cannot be initialised.
 */
@EvolvingAll
public class SecretInitialisationException extends SecretException {

    /**
     * Construct a SecretInitialisationException.
     * @param message Message to be contained by the exception.
     */
    public SecretInitialisationException(String message) {
        super(message);
    }

    /**
     * Construct a SecretInitialisationException.
     * @param message Message to be contained by the exception.
     * @param cause The cause of the exception.
     */
    public SecretInitialisationException(String message, Throwable cause) {
        super(message, cause);
    }
}
