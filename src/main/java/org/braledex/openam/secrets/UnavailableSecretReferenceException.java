/*
 * Exception for a secret ID that the store it was looked up in does not know; it carries only a
 * message and adds no state beyond SecretException.
 */
package org.braledex.openam.secrets;

import org.braledex.openam.annotations.EvolvingAll;

/**
 * Thrown when a reference to a Secret is used against a SecretStore that does not know that secret (i.e. the secret id
 * is not found in that SecretStore).
 */
@EvolvingAll
public class UnavailableSecretReferenceException extends SecretException {

    /**
     * Construct an UnavailableSecretReferenceException.
     * @param message	Message to be contained by the exception.
     */
    public UnavailableSecretReferenceException(String message) {
        super(message);
    }
}
