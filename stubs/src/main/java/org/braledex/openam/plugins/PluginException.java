// Stand-in for the host server's exception for a plug-in that cannot be installed, started or upgraded.
package org.braledex.openam.plugins;

/**
 * Thrown when a plug-in cannot be installed, started or upgraded.
 */
public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
