// Stand-in for the maker's promise library: factories for completed promises.
package org.braledex.util.promise;

import java.util.Objects;

/**
 * Factory methods for promises.
 */
public final class Promises {

    private Promises() {
    }

    public static <V, E extends Exception> Promise<V, E> newResultPromise(V value) {
        return new Promise<>(value, null);
    }

    public static <V, E extends Exception> Promise<V, E> newExceptionPromise(E exception) {
        return new Promise<>(null, Objects.requireNonNull(exception, "exception"));
    }
}
