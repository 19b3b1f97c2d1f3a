/*
 * Builds and caches the secret stores for the global scope and for each realm, and hands out
 * facades that look secrets up in them. Store types are registered first. start() then attaches
 * configuration listeners that discard the cached stores when configuration changes, and every
 * getter refuses to work before start(). Loading walks every registered type and builds the stores
 * that need no other secrets at once. It then keeps retrying the remaining locked stores against
 * everything resolved so far until a pass makes no progress. Realm stores are loaded with the
 * global stores as their parents, so a realm store can be unlocked by a global secret.
 */
package org.braledex.openam.secrets;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import io.vavr.Lazy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.config.Listener;
import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.secrets.config.GlobalSecrets;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.SecretsProvider;
import org.braledex.util.DirectoryWatcher;
import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central service that handles managing secrets. Provides the capability to
 * fetch secrets associated to a particular Realm/Global scope and purpose.
 *
 * Secret store types need to be registered via {@link #registerSecretStore(Class)}.
 *
 * To get access to secrets you need to get an instance of a {@link SecretsProviderFacade} implementation through
 * global and realm method pairs, eg. {@link #getGlobalSecrets()} and {@link #getRealmSecrets(Realm)}.
 *
 * Any changes to secrets configuration are applied to newly acquired secrets providers.
 */
@EvolvingAll
@Singleton
public class Secrets {

    private final Logger logger = LoggerFactory.getLogger(Secrets.class);

    /**
     * Supplies store configuration during loading and creates the change listeners in start().
     */
    private final AnnotatedServiceRegistry serviceRegistry;

    /**
     * Registered store types. It is a plain HashSet with no synchronization. StoreMetadata does
     * not override equals, so registering the same class twice gives two entries. Iteration order
     * is unspecified, so the order in which stores are loaded, and which store becomes the first
     * default, does not follow registration order.
     */
    private final Set<StoreMetadata> storeRegistry = new HashSet<>();

    /**
     * Set to true once in start(). It makes a second start fail and makes the getters reject calls
     * before start.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Replaced with a new Lazy on every global change rather than cleared. It is volatile so
     * readers see the replacement. The Lazy loads the global stores on its first get() and keeps
     * them after that.
     */
    private volatile Lazy<List<SecretStore>> globalSecretStores = Lazy.of(this::loadGlobalSecretStores);

    /**
     * Per-realm store lists. A realm's list is loaded by loadRealmSecrets on first access. It is
     * dropped when that realm's configuration changes, when any global configuration changes, or
     * when the realm is deleted. There is no size or time limit.
     */
    private final LoadingCache<Realm, List<SecretStore>> realmSecretStores = CacheBuilder.newBuilder()
            .build(CacheLoader.from(this::loadRealmSecrets));

    /**
     * Handed to every SecretStoreContext so that stores can watch files.
     */
    private final DirectoryWatcher directoryWatcher;

    private final SecretsProviderFacadeFactory secretsProviderFacadeFactory;

    private final ActiveSecretsProviderFacadeFactory activeSecretsProviderFacadeFactory;

    /**
     * Constructor that should be called by guice.
     *
     * @param serviceRegistry registry used to load secret store configuration.
     * @param directoryWatcher monitor for file changes.
     * @param secretsProviderFacadeFactory factory to create secrets provider facades
     * @param activeSecretsProviderFacadeFactory factory to create secrets provider facades that resolve only active
     *      secrets
     */
    @Inject
    public Secrets(AnnotatedServiceRegistry serviceRegistry, DirectoryWatcher directoryWatcher,
            SecretsProviderFacadeFactory secretsProviderFacadeFactory,
            ActiveSecretsProviderFacadeFactory activeSecretsProviderFacadeFactory) {
        this.serviceRegistry = serviceRegistry;
        this.directoryWatcher = directoryWatcher;
        this.secretsProviderFacadeFactory = secretsProviderFacadeFactory;
        this.activeSecretsProviderFacadeFactory = activeSecretsProviderFacadeFactory;
    }

    /**
     * Register a new type of secret store, that is backed by the {@link AnnotatedServiceRegistry}.
     *
     * @param storeType The type of secret store to be created.
     */
    public void registerSecretStore(Class<? extends BaseSecretStoreProvider> storeType) {
        // Only records the type and reads its Config annotation; nothing is loaded here. A type
        // registered after start() gets no listener, but the next cache miss still loads it
        // because loading iterates this set.
        storeRegistry.add(new StoreMetadata(storeType));
    }

    /**
     * Starts Secret service and registers the configuration listeners.
     */
    public void start() {
        // compareAndSet makes start one-shot even when calls race; any later caller gets
        // IllegalStateException.
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("Secrets service already started");
        }

        for (StoreMetadata storeMetadata : storeRegistry) {
            // The listener is hooked for global changes, realm changes or both, depending on the
            // type's Config scope. listen() is called only after both hooks are in place.
            Listener listener = serviceRegistry.createListener(storeMetadata.clazz);
            storeMetadata.scope.executeForScope(
                    Config.Scope.GLOBAL,
                    () -> registerGlobalListener(listener));
            storeMetadata.scope.executeForScope(
                    Config.Scope.REALM,
                    () -> registerRealmListener(listener));
            listener.listen();
        }


        // Changes to the GlobalSecrets service also trigger a rebuild, although GlobalSecrets is
        // not a registered store type.
        registerGlobalListener(serviceRegistry.createListener(GlobalSecrets.class)).listen();
        // Drops a deleted realm's cached stores so they are not kept.
        Realms.onRealmDeletion(realmSecretStores::invalidate);
    }

    private Listener registerGlobalListener(Listener listener) {

        return listener.onGlobalChange(() -> {

            // Facades created earlier keep the providers they were built with. Only lookups made
            // after this point load afresh.
            globalSecretStores = Lazy.of(this::loadGlobalSecretStores);
            // Every realm entry is dropped as well, because each realm's locked stores were
            // resolved with the old global stores as parents.
            realmSecretStores.invalidateAll();
        });
    }

    private void registerRealmListener(Listener listener) {
        // Only the changed realm's entry is invalidated. Other realms and the global stores stay
        // cached.
        listener.onRealmChange(realmSecretStores::invalidate);
    }

    /**
     * Get the global secrets supplier. This will return the global, aka system wide secrets.
     *
     * @return an instance of {@link SecretsProviderFacade}
     */
    public SecretsProviderFacade getGlobalSecrets() throws SecretException {
        // Each call wraps the current global stores in a new SecretsProvider. The first call after
        // a change runs the global load, which can throw SecretInitialisationException.
        Reject.rejectStateIfTrue(!started.get(), "Secrets service is not ready to serve requests yet");
        return secretsProviderFacadeFactory.createGlobal(getSecretsProvider(globalSecretStores.get()));
    }

    /**
     * Get the global secrets supplier. This will return the global, aka system wide secrets.
     *
     * @return an instance of {@link SecretsProviderFacade}, with only active secrets.
     */
    public SecretsProviderFacade getActiveGlobalSecrets() throws SecretException {
        Reject.rejectStateIfTrue(!started.get(), "Secrets service is not ready to serve requests yet");
        return activeSecretsProviderFacadeFactory.createGlobal(getSecretsProvider(globalSecretStores.get()));
    }

    /**
     * Get the secrets supplier for a given realm.
     *
     * @param realm Realm for which secrets needs to be fetched.
     * @return an instance of {@link SecretsProviderFacade}
     */
    public SecretsProviderFacade getRealmSecrets(Realm realm) throws SecretException {
        Reject.rejectStateIfTrue(!started.get(), "Secrets service is not ready to serve requests yet");
        // On a miss this runs loadRealmSecrets, which loads the global stores first. A loader
        // failure arrives wrapped in Guava's UncheckedExecutionException.
        List<SecretStore> secretStores = realmSecretStores.getUnchecked(realm);
        // The realm stores and the global stores get separate providers, so the facade can try the
        // realm first and fall back to global.
        return secretsProviderFacadeFactory.createRealm(
                getSecretsProvider(globalSecretStores.get()),
                getSecretsProvider(secretStores));
    }

    /**
     * Get the secrets supplier for a given realm.
     *
     * @param realm Realm for which secrets needs to be fetched.
     * @return an instance of {@link SecretsProviderFacade} with only active secrets
     */
    public SecretsProviderFacade getActiveRealmSecrets(Realm realm) throws SecretException {
        Reject.rejectStateIfTrue(!started.get(), "Secrets service is not ready to serve requests yet");
        // Same loading as getRealmSecrets; only the factory differs.
        List<SecretStore> secretStores = realmSecretStores.getUnchecked(realm);
        return activeSecretsProviderFacadeFactory.createRealm(
                getSecretsProvider(globalSecretStores.get()),
                getSecretsProvider(secretStores));
    }

    @VisibleForTesting
    List<SecretStore> getGlobalSecretStores() throws SecretException {
        return globalSecretStores.get();
    }

    @VisibleForTesting
    List<SecretStore> getRealmSecretStores(Realm realm) throws SecretException {
        try {
            // Unlike the public getters, this unwraps the cache's exception. An unchecked cause
            // such as SecretInitialisationException is rethrown as is, and a checked cause becomes
            // IllegalStateException.
            return realmSecretStores.get(realm);
        } catch (ExecutionException | UncheckedExecutionException e) {
            Throwables.throwIfUnchecked(e.getCause());
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * Returns whether this service is managed by the {@link Secrets}
     *
     * @return true if this service is managed by the {@link Secrets}
     */
    public boolean isSecretService(String serviceName) {
        // Matches against the simple class names of the registered types, so the package is
        // ignored and the match is case-sensitive.
        return storeRegistry.stream()
                .map(StoreMetadata::getSimpleName)
                .anyMatch(serviceName::equals);
    }

    /**
     * Returns whether this service is managed by the {@link GlobalSecrets}
     *
     * @return true if this service is managed by the {@link GlobalSecrets}
     */
    public boolean isGlobalSecretsService(String serviceName) {
        return GlobalSecrets.class.getSimpleName().equals(serviceName);
    }

    private List<SecretStore> loadGlobalSecretStores() {
        // Global stores have no parent stores to resolve against.
        return loadSecretStores(Optional.empty(), Collections.emptyList());
    }

    private List<SecretStore> loadRealmSecrets(Realm realm) {
        // Forces the global stores to load first, so a global failure also fails every realm load.
        return loadSecretStores(Optional.of(realm), globalSecretStores.get());
    }

    private List<SecretStore> loadSecretStores(Optional<Realm> realm, List<SecretStore> parentStores) {

        List<SecretStore> simpleStores = new ArrayList<>();
        List<LockedSecretStoreProvider> lockedStoreConfigs = new ArrayList<>();

        // One context is shared by every store built in this pass and carries the realm, or none
        // for global.
        SecretStoreContext context = new SecretStoreContext(realm, directoryWatcher, serviceRegistry);

        for (StoreMetadata storeMetadata : storeRegistry) {
            try {
                if (storeMetadata.isSimple()) {
                    // Simple stores need no other secrets, so we can resolve them immediately.
                    Set<SimpleSecretStoreProvider> configs = storeMetadata.loadStoreConfigs(serviceRegistry, realm);
                    // getStore may throw a RuntimeException. The catch below turns that into a
                    // failure of the whole load.
                    configs.stream()
                            .map(storeConfig -> storeConfig.getStore(context))
                            .forEach(simpleStores::add);
                } else {
                    // Locked stores get put in an unsorted list so they can be resolved later.
                    lockedStoreConfigs.addAll(storeMetadata.loadStoreConfigs(serviceRegistry, realm));
                }
            } catch (SMSException | SSOException | RuntimeException ex) {
                // A failure in any type aborts loading for this scope, and no partial list is
                // returned. The log uses the realm path, or "global" when there is no realm.
                logger.error("Unable to load all {} {} secret stores",
                        realm.map(Realm::asPath).orElse("global"),
                        storeMetadata.simpleName,
                        ex);
                throw new SecretInitialisationException("Unable to load all secret stores", ex);
            }
        }

        return resolveSecretStores(context, parentStores, simpleStores, lockedStoreConfigs);
    }

    private List<SecretStore> resolveSecretStores(SecretStoreContext context,
                                                  List<SecretStore> parentStores,
                                                  List<SecretStore> simpleStores,
                                                  List<LockedSecretStoreProvider> lockedSecretStoreConfigs) {

        // result holds only this scope's stores. resolutionStores also holds the parent stores, so
        // locked stores can be unlocked by global secrets without the global stores appearing in
        // the realm's list.
        List<SecretStore> result = new ArrayList<>(simpleStores);
        List<SecretStore> resolutionStores = new ArrayList<>(parentStores);
        resolutionStores.addAll(simpleStores);

        List<LockedSecretStoreProvider> lockedConfigs = new ArrayList<>(lockedSecretStoreConfigs);
        // Starting at -1 guarantees at least one pass, even with no locked configs, because size 0
        // differs from -1.
        int storesMissing = -1;
        Exception lastException = null;

        // Keep retrying the locked stores until a pass resolves no further store.
        while (storesMissing != lockedConfigs.size()) {
            // Example with locked stores listed C, B, A, where C needs B and B needs A. Pass 1
            // resolves only A (3 left to 2). Pass 2 resolves B (1 left). Pass 3 resolves C (0
            // left). Pass 4 finds nothing and exits because the count stayed at 0.
            storesMissing = lockedConfigs.size();
            Iterator<LockedSecretStoreProvider> lockedConfigIterator = lockedConfigs.iterator();
            while (lockedConfigIterator.hasNext()) {
                LockedSecretStoreProvider storeConfig = lockedConfigIterator.next();
                try {
                    // A new reference provider is built for each attempt, so a store resolved
                    // earlier in the same pass can already unlock this one.
                    SecretStore store = storeConfig.getStore(
                            context,
                            getSecretsReferenceProvider(resolutionStores));
                    result.add(store);
                    resolutionStores.add(store);
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // the list is being walked.
                    lockedConfigIterator.remove();
                } catch (RuntimeException re) {
                    lastException = re;
                    logger.debug("Failed to load secret store {} using the currently available secrets",
                            storeConfig.id(), re);
                }
            }
        }

        // Anything left over means a full pass made no progress, for example stores that need each
        // other or a secret no store provides. Only the last failure is reported.
        if (!lockedConfigs.isEmpty()) {
            logger.error("Unable to load all configured secret stores, last failure was:", lastException);
            throw new SecretInitialisationException("Could not load some secret stores", lastException);
        }

        return result;
    }

    protected SecretsReferenceProvider getSecretsReferenceProvider(List<SecretStore> allStores) {
        return new SecretsReferenceProvider(getSecretsProvider(allStores));
    }

    private SecretsProvider getSecretsProvider(List<SecretStore> secretStores) {
        // An empty list gives a provider with no default stores. Otherwise the first store is the
        // primary default and the rest follow in list order. During resolution that order puts the
        // parent stores before this scope's stores.
        SecretsProvider secretsProvider = new SecretsProvider();
        if (!secretStores.isEmpty()) {
            secretsProvider.setDefaultStores(
                    secretStores.get(0),
                    secretStores.subList(1, secretStores.size()).toArray(new SecretStore[0]));
        }
        return secretsProvider;
    }

    /**
     * Facts about one registered type, read once at registration from the class and its Config
     * annotation.
     */
    private static class StoreMetadata {
        private final Class<? extends BaseSecretStoreProvider> clazz;
        private final String simpleName;
        private final boolean isSimple;
        private final boolean isCollection;
        private final Config.Scope scope;

        private StoreMetadata(Class<? extends BaseSecretStoreProvider> clazz) {
            this.clazz = clazz;
            this.simpleName = clazz.getSimpleName();
            this.isSimple = SimpleSecretStoreProvider.class.isAssignableFrom(clazz);
            // Registered types must carry Config. Without it getAnnotation returns null and the
            // next line throws NullPointerException during registration.
            Config config = clazz.getAnnotation(Config.class);
            this.isCollection = config.collection();
            this.scope = config.scope();
        }

        boolean isSimple() {
            return isSimple;
        }

        String getSimpleName() {
            return simpleName;
        }

        <T extends BaseSecretStoreProvider> Set<T> loadStoreConfigs(AnnotatedServiceRegistry serviceRegistry,
                Optional<Realm> realm) throws SMSException, SSOException {

            // A realm load asks for REALM scope and a global load for GLOBAL. A type in the other
            // scope contributes an empty set, and REALM_AND_GLOBAL contributes to both.
            if (!withinScope(realm.map(r -> Config.Scope.REALM).orElse(Config.Scope.GLOBAL))) {
                return Collections.emptySet();
            }

            // The unchecked cast lets loadSecretStores receive the set as either
            // SimpleSecretStoreProvider or LockedSecretStoreProvider. Its isSimple check picks the
            // matching target.
            @SuppressWarnings("unchecked")
            Class<T> klazz = (Class<T>) clazz;

            final Set<T> storeInstances;
            if (realm.isPresent()) {
                // A collection type yields every configured instance. A realm singleton yields
                // zero or one.
                if (isCollection) {
                    storeInstances = serviceRegistry.getRealmInstances(klazz, realm.get());
                } else {
                    storeInstances = serviceRegistry.getRealmSingleton(klazz, realm.get())
                            .map(Collections::singleton)
                            .orElse(Collections.emptySet());
                }
            } else {
                if (isCollection) {
                    storeInstances = serviceRegistry.getGlobalInstances(klazz);
                } else {
                    // The global singleton is always wrapped as exactly one element, unlike the
                    // realm case, which can be empty.
                    storeInstances = Collections.singleton(serviceRegistry.getGlobalSingleton(klazz));
                }
            }
            return storeInstances;
        }

        private boolean withinScope(Config.Scope scope) {
            // REALM_AND_GLOBAL matches both requested scopes.
            return this.scope == scope || this.scope == Config.Scope.REALM_AND_GLOBAL;
        }
    }
}
