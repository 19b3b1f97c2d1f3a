// Stand-in for the host server's settings: here they are Java system properties.
package com.sun.identity.shared.configuration;

/**
 * Reads the host server's settings, which are Java system properties.
 */
public final class SystemPropertiesManager {

    private SystemPropertiesManager() {
    }

    /**
     * Returns a setting.
     *
     * @param name the setting's name
     * @return its value, or null when it is not set
     */
    public static String get(String name) {
        return System.getProperty(name);
    }
}
