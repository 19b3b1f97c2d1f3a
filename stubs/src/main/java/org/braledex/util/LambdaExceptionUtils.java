// Stand-in for the maker's utility library: lambdas that throw checked exceptions, used as java.util.function types.
package org.braledex.util;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Wraps lambdas that throw checked exceptions; the exception is thrown on unchanged, and declared for the caller.
 */
public final class LambdaExceptionUtils {

    private LambdaExceptionUtils() {
    }

    /** A function that may throw a checked exception. */
    @FunctionalInterface
    public interface ThrowingFunction<T, R, E extends Exception> {
        R apply(T t) throws E;
    }

    /** A consumer that may throw a checked exception. */
    @FunctionalInterface
    public interface ThrowingConsumer<T, E extends Exception> {
        void accept(T t) throws E;
    }

    public static <T, R, E extends Exception> Function<T, R> rethrowFunction(ThrowingFunction<T, R, E> function)
            throws E {
        return t -> {
            try {
                return function.apply(t);
            } catch (Exception e) {
                throw LambdaExceptionUtils.<RuntimeException>sneakyThrow(e);
            }
        };
    }

    public static <T, E extends Exception> Consumer<T> rethrowConsumer(ThrowingConsumer<T, E> consumer) throws E {
        return t -> {
            try {
                consumer.accept(t);
            } catch (Exception e) {
                throw LambdaExceptionUtils.<RuntimeException>sneakyThrow(e);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <X extends Exception> X sneakyThrow(Exception e) throws X {
        throw (X) e;
    }
}
