// Stand-in for the host server's kinds of start, handed to each plug-in.
package org.braledex.openam.plugins;

/**
 * How the server is starting.
 */
public enum StartupType {
    /** The first start after a new installation. */
    FIRST_TIME_INSTALL,
    /** The first start after a new installation with demonstration settings. */
    FIRST_TIME_DEMO_INSTALL,
    /** Any later start. */
    NORMAL_STARTUP
}
