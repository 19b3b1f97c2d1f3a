// Stand-in for the host server's exception for a configuration that is not valid.
package org.braledex.openam.sm;

/**
 * Thrown by a validator when a configuration is not valid.
 */
public class ServiceConfigException extends Exception {

    public ServiceConfigException(String message) {
        super(message);
    }
}
