// Stand-in for the maker's secrets library: a secret that could not be found or built.
package org.braledex.secrets;

/**
 * Thrown when no secret answers a lookup, or when a value cannot be turned into a secret.
 */
public class NoSuchSecretException extends Exception {

    public NoSuchSecretException(String message) {
        super(message);
    }

    public NoSuchSecretException(String message, Throwable cause) {
        super(message, cause);
    }
}
