// Stand-in for the maker's JOSE library: signs and verifies with keys from a secrets provider.
package org.braledex.json.jose.jws;

import java.util.Objects;

import org.braledex.secrets.SecretsProvider;

/**
 * Holds the secrets provider whose keys sign and verify JSON web signatures.
 */
public class SigningManager {

    private final SecretsProvider secretsProvider;

    public SigningManager(SecretsProvider secretsProvider) {
        this.secretsProvider = Objects.requireNonNull(secretsProvider);
    }

    public SecretsProvider getSecretsProvider() {
        return secretsProvider;
    }
}
