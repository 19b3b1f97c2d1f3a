// Stand-in for the host server's listener for changes to one configuration type.
package org.braledex.am.config;

import java.util.function.Consumer;

import org.braledex.openam.core.realms.Realm;

/**
 * Called back when the service registry changes the configuration of one type: global changes run the
 * global callbacks, a realm's changes the realm callbacks with that realm. Both adders return this
 * listener; nothing is delivered before {@link #listen()}.
 */
public interface Listener {

    Listener onGlobalChange(Runnable callback);

    Listener onRealmChange(Consumer<Realm> callback);

    void listen();
}
