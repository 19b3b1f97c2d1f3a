// Stand-in for the maker's Guice helper: holds the injector that the host builds at start.
package org.braledex.guice.core;

import com.google.inject.Injector;

/**
 * Holds the host's injector, which the host sets once it has built it, for code that Guice does not build.
 */
public final class InjectorHolder {

    private static volatile Injector injector;

    private InjectorHolder() {
    }

    public static void setInjector(Injector injector) {
        InjectorHolder.injector = injector;
    }

    public static <T> T getInstance(Class<T> type) {
        Injector current = injector;
        if (current == null) {
            throw new IllegalStateException("No injector has been set");
        }
        return current.getInstance(type);
    }
}
