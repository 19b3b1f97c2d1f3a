// Stand-in for the host server's listener for changes to one configuration type.
package org.braledex.am.config;

import java.util.function.Consumer;

import org.braledex.openam.core.realms.Realm;

/**
 * Called back when the service registry changes the configuration of one type. Nothing is delivered
 * before {@link #listen()}.
 */
public interface Listener {

    /**
     * Adds a callback for changes to global configuration.
     *
     * @param callback the callback
     * @return this listener
     */
    Listener onGlobalChange(Runnable callback);

    /**
     * Adds a callback for changes to a realm's configuration, called with the realm.
     *
     * @param callback the callback
     * @return this listener
     */
    Listener onRealmChange(Consumer<Realm> callback);

    /**
     * Starts delivering changes to the callbacks.
     */
    void listen();
}
