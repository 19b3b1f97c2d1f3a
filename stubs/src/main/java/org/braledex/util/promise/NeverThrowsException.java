// Stand-in for the maker's promise library: the exception type of a promise that never fails.
package org.braledex.util.promise;

/**
 * Names the exception type of a promise that always completes with a result. No instance is ever made.
 */
public final class NeverThrowsException extends RuntimeException {

    private NeverThrowsException() {
        throw new IllegalStateException("NeverThrowsException is never thrown");
    }
}
