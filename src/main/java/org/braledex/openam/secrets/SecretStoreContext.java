package org.braledex.openam.secrets;

import java.util.Optional;

import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.util.DirectoryWatcher;

/**
 * Utility and contextual information handed to secret store providers when their stores are created.
 */
@EvolvingAll
public class SecretStoreContext {

    private final Optional<Realm> realm;
    private final DirectoryWatcher directoryWatcher;
    private final AnnotatedServiceRegistry serviceRegistry;

    /**
     * Constructs a context.
     *
     * @param realm the realm the stores are created for, or empty for global stores.
     * @param directoryWatcher monitor for file changes, may be null.
     * @param serviceRegistry the registry holding the configuration.
     */
    public SecretStoreContext(Optional<Realm> realm, DirectoryWatcher directoryWatcher,
            AnnotatedServiceRegistry serviceRegistry) {
        this.realm = realm;
        this.directoryWatcher = directoryWatcher;
        this.serviceRegistry = serviceRegistry;
    }

    /**
     * The realm the stores are created for.
     *
     * @return the realm, or empty for global stores.
     */
    public Optional<Realm> getRealm() {
        return realm;
    }

    /**
     * The directory watcher that stores can use to watch files.
     *
     * @return the watcher, if there is one.
     */
    public Optional<DirectoryWatcher> getDirectoryWatcher() {
        return Optional.ofNullable(directoryWatcher);
    }

    /**
     * The registry holding the configuration.
     *
     * @return the service registry.
     */
    public AnnotatedServiceRegistry getServiceRegistry() {
        return serviceRegistry;
    }
}
