// Stand-in for the host server's plug-in contract: how the host installs, starts and upgrades a plug-in.
package org.braledex.openam.plugins;

/**
 * A plug-in that the host server installs, starts and upgrades.
 */
public interface AmPlugin {

    String getPluginVersion();

    void upgrade(String fromVersion) throws PluginException;

    void onInstall() throws PluginException;

    void onStartup(StartupType startupType) throws PluginException;
}
