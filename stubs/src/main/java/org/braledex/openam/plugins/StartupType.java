// Stand-in for the host server's kinds of start, handed to each plug-in.
package org.braledex.openam.plugins;

/**
 * How the server is starting: the first start after a new installation (with or without demonstration
 * settings), or any later start.
 */
public enum StartupType {
    FIRST_TIME_INSTALL,
    FIRST_TIME_DEMO_INSTALL,
    NORMAL_STARTUP
}
