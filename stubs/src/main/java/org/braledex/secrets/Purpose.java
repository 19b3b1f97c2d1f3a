// Stand-in for the maker's secrets library: what a secret is used for, and of which type it is.
package org.braledex.secrets;

import java.util.Objects;
import java.util.regex.Pattern;

import org.braledex.secrets.keys.CryptoKey;

/**
 * A purpose: a label naming a use of secrets, and the type of secret it needs.
 */
public final class Purpose<T extends Secret> {

    public static final Pattern LABEL_PATTERN = Pattern.compile("^[a-zA-Z0-9]+(\\.[a-zA-Z0-9]+)*$");

    /** Decryption of data, such as values encrypted with a key management service. */
    public static final Purpose<CryptoKey> DATA_DECRYPTION = purpose("dataDecryption", CryptoKey.class);

    private final String label;
    private final Class<T> secretType;

    private Purpose(String label, Class<T> secretType) {
        this.label = label;
        this.secretType = secretType;
    }

    public static <T extends Secret> Purpose<T> purpose(String label, Class<T> secretType) {
        if (label == null || !LABEL_PATTERN.matcher(label).matches()) {
            throw new IllegalArgumentException("Invalid purpose label: " + label);
        }
        return new Purpose<>(label, Objects.requireNonNull(secretType));
    }

    public String getLabel() {
        return label;
    }

    public Class<T> getSecretType() {
        return secretType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Purpose<?> other && label.equals(other.label) && secretType == other.secretType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, secretType);
    }

    @Override
    public String toString() {
        return label + "(" + secretType.getSimpleName() + ")";
    }
}
