// Stand-in for the maker's secrets library: the format that exports a key as its JCA key object.
package org.braledex.secrets.keys;

/**
 * Exports a {@link CryptoKey} as the {@link java.security.Key} it holds.
 */
public final class KeyFormatRaw {

    public static final KeyFormatRaw INSTANCE = new KeyFormatRaw();

    private KeyFormatRaw() {
    }
}
