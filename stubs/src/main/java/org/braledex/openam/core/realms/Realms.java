// Stand-in for the host server's realm events: tells listeners when a realm is deleted.
package org.braledex.openam.core.realms;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Realm events of the host server.
 */
public final class Realms {

    private static final List<Consumer<Realm>> DELETION_LISTENERS = new CopyOnWriteArrayList<>();

    private Realms() {
    }

    /**
     * Registers a listener called with each realm that is deleted.
     *
     * @param listener the listener
     */
    public static void onRealmDeletion(Consumer<Realm> listener) {
        DELETION_LISTENERS.add(listener);
    }

    /**
     * Tells every deletion listener that the realm was deleted; the host calls this when it deletes a realm.
     *
     * @param realm the deleted realm
     */
    public static void realmDeleted(Realm realm) {
        DELETION_LISTENERS.forEach(listener -> listener.accept(realm));
    }
}
