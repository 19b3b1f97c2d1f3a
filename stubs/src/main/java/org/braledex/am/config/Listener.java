// Stand-in for the host server's listener for changes to one configuration type.
package org.braledex.am.config;

import java.util.function.Consumer;

import org.braledex.openam.core.realms.Realm;

/**
 * Calls back on changes to one configuration type, global or in a realm, once told to {@link #listen()}.
 */
public interface Listener {

    Listener onGlobalChange(Runnable callback);

    Listener onRealmChange(Consumer<Realm> callback);

    void listen();
}
