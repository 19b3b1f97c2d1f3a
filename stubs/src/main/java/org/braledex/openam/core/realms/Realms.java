// Stand-in for the host server's realm events: tells listeners when a realm is deleted.
package org.braledex.openam.core.realms;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Realm events of the host server: the host tells of each realm it deletes.
 */
public final class Realms {

    private static final List<Consumer<Realm>> DELETION_LISTENERS = new CopyOnWriteArrayList<>();

    private Realms() {
    }

    public static void onRealmDeletion(Consumer<Realm> listener) {
        DELETION_LISTENERS.add(listener);
    }

    public static void realmDeleted(Realm realm) {
        DELETION_LISTENERS.forEach(listener -> listener.accept(realm));
    }
}
