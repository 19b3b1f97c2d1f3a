// Stand-in for the host server's kinds of start, handed to each plug-in.
package org.braledex.openam.plugins;

/**
 * How the server is starting.
 */
public enum StartupType {
    FIRST_TIME_INSTALL,
    FIRST_TIME_DEMO_INSTALL,
    NORMAL_STARTUP
}
