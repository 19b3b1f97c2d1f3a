// Stand-in for the maker's Guice helper: holds the injector that the host builds at start.
package org.braledex.guice.core;

import com.google.inject.Injector;

/**
 * Holds the host's injector, for code that is not itself built by Guice.
 */
public final class InjectorHolder {

    private static volatile Injector injector;

    private InjectorHolder() {
    }

    /**
     * Sets the injector; the host calls this once it has built it.
     *
     * @param injector the injector
     */
    public static void setInjector(Injector injector) {
        InjectorHolder.injector = injector;
    }

    /**
     * Returns an instance of the type from the injector.
     *
     * @param type the type
     * @param <T> the type
     * @return the instance
     * @throws IllegalStateException when no injector is set
     */
    public static <T> T getInstance(Class<T> type) {
        Injector current = injector;
        if (current == null) {
            throw new IllegalStateException("No injector has been set");
        }
        return current.getInstance(type);
    }
}
