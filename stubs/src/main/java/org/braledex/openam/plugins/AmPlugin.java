// Stand-in for the host server's plug-in contract: how the host installs, starts and upgrades a plug-in.
package org.braledex.openam.plugins;

/**
 * A plug-in that the host server installs, starts and upgrades.
 */
public interface AmPlugin {

    /**
     * Returns the plug-in's version, which the host records once the plug-in is installed or upgraded.
     *
     * @return the version, such as "2.1.0"
     */
    String getPluginVersion();

    /**
     * Upgrades the plug-in's configuration from an older version.
     *
     * @param fromVersion the version that was installed
     * @throws PluginException when the upgrade fails
     */
    void upgrade(String fromVersion) throws PluginException;

    /**
     * Installs the plug-in's configuration types, once, when the server is installed.
     *
     * @throws PluginException when the installation fails
     */
    void onInstall() throws PluginException;

    /**
     * Starts the plug-in on each start of the server.
     *
     * @param startupType how the server is starting
     * @throws PluginException when the start fails
     */
    void onStartup(StartupType startupType) throws PluginException;
}
