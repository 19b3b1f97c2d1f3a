// Stand-in for the maker's promise library: a promise that is already complete with a value or an exception.
package org.braledex.util.promise;

import java.util.function.Function;

/**
 * The completed result of an operation: either a value or an exception.
 *
 * @param <V> the type of the value
 * @param <E> the type of the exception
 */
public final class Promise<V, E extends Exception> {

    private final V value;
    private final E exception;

    Promise(V value, E exception) {
        this.value = value;
        this.exception = exception;
    }

    /**
     * Transforms the value; an exception passes through unchanged.
     *
     * @param onResult the transformation of the value
     * @param <R> the type of the new value
     * @return the transformed promise
     */
    public <R> Promise<R, E> then(Function<? super V, ? extends R> onResult) {
        return exception == null ? new Promise<>(onResult.apply(value), null) : new Promise<>(null, exception);
    }

    /**
     * Replaces an exception with the promise that the handler returns; a value passes through unchanged.
     *
     * @param onException the handler of the exception
     * @param <E2> the exception type of the new promise
     * @return the value, or the handler's promise
     */
    @SuppressWarnings("unchecked")
    public <E2 extends Exception> Promise<V, E2> thenCatchAsync(
            Function<? super E, ? extends Promise<? extends V, ? extends E2>> onException) {
        return exception == null ? new Promise<>(value, null) : (Promise<V, E2>) onException.apply(exception);
    }

    /**
     * Returns the value or throws the exception.
     *
     * @return the value
     * @throws E the exception the promise holds
     */
    public V getOrThrow() throws E {
        if (exception != null) {
            throw exception;
        }
        return value;
    }

    /**
     * Returns the value or throws the exception; a completed promise never waits, so it is never interrupted.
     *
     * @return the value
     * @throws E the exception the promise holds
     */
    public V getOrThrowIfInterrupted() throws E {
        return getOrThrow();
    }
}
