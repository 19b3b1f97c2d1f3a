// Stand-in for the maker's Guice helper: binds the implementations that java.util.ServiceLoader finds.
package org.braledex.guice.serviceloader;

import com.google.inject.Binder;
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
 * Binds {@code Iterable<T>} to the implementations that {@link ServiceLoader} finds, members injected.
 */
public final class ServiceLoaderBinder {

    private ServiceLoaderBinder() {
    }

    @SuppressWarnings("unchecked")
    public static <T> ScopedBindingBuilder bindToServiceLoader(Binder binder, Class<T> type) {
        Key<Iterable<T>> key = (Key<Iterable<T>>) Key.get(Types.newParameterizedType(Iterable.class, type));
        Provider<Injector> injector = binder.getProvider(Injector.class);
        return binder.bind(key).toProvider(() -> {
            List<T> implementations = new ArrayList<>();
            for (T implementation : ServiceLoader.load(type)) {
                injector.get().injectMembers(implementation);
                implementations.add(implementation);
            }
            return Collections.unmodifiableList(implementations);
        });
    }
}
