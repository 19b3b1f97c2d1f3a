// Stand-in for the host server's session token, which the host hands to the plug-in.
package com.iplanet.sso;

/**
 * A session token of the host server, used to authorise reads of configuration.
 */
public interface SSOToken {
}
