// Stand-in for the maker's promise library: a promise that is already complete with a value or an exception.
package org.braledex.util.promise;

import java.util.function.Function;

/**
 * The completed result of an operation: either a value or an exception.
 */
public final class Promise<V, E extends Exception> {

    private final V value;
    private final E exception;

    Promise(V value, E exception) {
        this.value = value;
        this.exception = exception;
    }

    public <R> Promise<R, E> then(Function<? super V, ? extends R> onResult) {
        return exception == null ? new Promise<>(onResult.apply(value), null) : new Promise<>(null, exception);
    }

    @SuppressWarnings("unchecked")
    public <E2 extends Exception> Promise<V, E2> thenCatchAsync(
            Function<? super E, ? extends Promise<? extends V, ? extends E2>> onException) {
        return exception == null ? new Promise<>(value, null) : (Promise<V, E2>) onException.apply(exception);
    }

    public V getOrThrow() throws E {
        if (exception != null) {
            throw exception;
        }
        return value;
    }

    // A completed promise never waits, so it is never interrupted.
    public V getOrThrowIfInterrupted() throws E {
        return getOrThrow();
    }
}
