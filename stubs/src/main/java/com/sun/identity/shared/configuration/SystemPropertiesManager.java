// Stand-in for the host server's settings: here they are Java system properties.
package com.sun.identity.shared.configuration;

/**
 * Reads the host server's settings, which are Java system properties (null when not set).
 */
public final class SystemPropertiesManager {

    private SystemPropertiesManager() {
    }

    public static String get(String name) {
        return System.getProperty(name);
    }
}
