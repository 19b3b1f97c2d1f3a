// Stand-in for the maker's Guice helper: binds the implementations that java.util.ServiceLoader finds.
package org.braledex.guice.serviceloader;

import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.binder.ScopedBindingBuilder;
import com.google.inject.util.Types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Binds {@code Iterable<T>} to the implementations of {@code T} listed in {@code META-INF/services}.
 */
public final class ServiceLoaderBinder {

    private ServiceLoaderBinder() {
    }

    /**
     * Binds {@code Iterable<T>} to the implementations that {@link ServiceLoader} finds, each with its
     * members injected.
     *
     * @param binder the binder
     * @param type the service type
     * @param <T> the service type
     * @return the binding builder, to give the binding a scope
     */
    @SuppressWarnings("unchecked")
    public static <T> ScopedBindingBuilder bindToServiceLoader(Binder binder, Class<T> type) {
        Key<Iterable<T>> key = (Key<Iterable<T>>) Key.get(Types.newParameterizedType(Iterable.class, type));
        return binder.bind(key).toProvider(new ServiceLoaderProvider<>(type));
    }

    /**
     * Lists the implementations each time it is asked.
     */
    private static final class ServiceLoaderProvider<T> implements Provider<Iterable<T>> {

        private final Class<T> type;
        @Inject
        private Injector injector;

        ServiceLoaderProvider(Class<T> type) {
            this.type = type;
        }

        @Override
        public Iterable<T> get() {
            List<T> implementations = new ArrayList<>();
            for (T implementation : ServiceLoader.load(type)) {
                injector.injectMembers(implementation);
                implementations.add(implementation);
            }
            return Collections.unmodifiableList(implementations);
        }
    }
}
