// Stand-in for the maker's promise library: factories for completed promises.
package org.braledex.util.promise;

/**
 * Factory methods for promises.
 */
public final class Promises {

    private Promises() {
    }

    /**
     * Returns a promise completed with the value.
     *
     * @param value the value
     * @param <V> the value type
     * @param <E> the exception type
     * @return the promise
     */
    public static <V, E extends Exception> Promise<V, E> newResultPromise(V value) {
        return new Promise<>(value, null);
    }

    /**
     * Returns a promise completed with the exception.
     *
     * @param exception the exception
     * @param <V> the value type
     * @param <E> the exception type
     * @return the promise
     */
    public static <V, E extends Exception> Promise<V, E> newExceptionPromise(E exception) {
        if (exception == null) {
            throw new NullPointerException("exception");
        }
        return new Promise<>(null, exception);
    }
}
