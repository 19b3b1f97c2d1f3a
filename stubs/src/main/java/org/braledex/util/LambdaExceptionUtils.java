// Stand-in for the maker's utility library: lets lambdas that throw checked exceptions be used as java.util.function types.
package org.braledex.util;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Wraps lambdas that throw checked exceptions. The exception is thrown on unchanged (not wrapped) when the lambda
 * runs, and the wrapping method declares it, so the caller of the stream or optional operation can catch it.
 */
public final class LambdaExceptionUtils {

    private LambdaExceptionUtils() {
    }

    /**
     * A function that may throw a checked exception.
     *
     * @param <T> the argument type
     * @param <R> the result type
     * @param <E> the exception type
     */
    @FunctionalInterface
    public interface ThrowingFunction<T, R, E extends Exception> {

        /**
         * Applies the function.
         *
         * @param t the argument
         * @return the result
         * @throws E when the function fails
         */
        R apply(T t) throws E;
    }

    /**
     * A consumer that may throw a checked exception.
     *
     * @param <T> the argument type
     * @param <E> the exception type
     */
    @FunctionalInterface
    public interface ThrowingConsumer<T, E extends Exception> {

        /**
         * Accepts the argument.
         *
         * @param t the argument
         * @throws E when the consumer fails
         */
        void accept(T t) throws E;
    }

    /**
     * Turns a throwing function into a {@link Function} that throws the same exception unchanged.
     *
     * @param function the throwing function
     * @param <T> the argument type
     * @param <R> the result type
     * @param <E> the exception type
     * @return the function
     * @throws E declared so that callers can catch what the function throws
     */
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

    /**
     * Turns a throwing consumer into a {@link Consumer} that throws the same exception unchanged.
     *
     * @param consumer the throwing consumer
     * @param <T> the argument type
     * @param <E> the exception type
     * @return the consumer
     * @throws E declared so that callers can catch what the consumer throws
     */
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
