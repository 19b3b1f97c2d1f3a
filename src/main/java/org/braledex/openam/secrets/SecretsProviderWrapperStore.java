/*
 * Presents a whole SecretsProvider as a single read-only SecretStore, so a provider can be used
 * wherever a store is expected. Each read method first checks that the purpose's secret type fits
 * the declared stored type, then delegates to the matching provider call. The management
 * operations either do nothing or throw UnsupportedOperationException.
 */
package org.braledex.openam.secrets;

import java.util.stream.Stream;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.SecretsProvider;
import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A {@code SecretStore} that delegates all the calls to an underlying {@code SecretsProvider}.
 *
 */
public class SecretsProviderWrapperStore<T extends Secret> implements SecretStore<T> {

    private final SecretsProvider provider;
    /**
     * Upper bound of the secret types served. It is checked against the purpose on every read.
     */
    private final Class<T> secretType;

    public SecretsProviderWrapperStore(SecretsProvider provider, Class<T> secretType) {
        this.provider = provider;
        this.secretType = secretType;
    }

    /**
     * Returns the type of secret that this store handles.
     *
     * @return the secret type, which must be a super-type of everything this store handles
     */
    public Class<T> getStoredType() {
        return secretType;
    }


    /**
     * Retrieve the currently active secret for the given purpose.
     *
     * @param purpose The purpose which we are providing secrets for
     * @param <S>     The type of secret being looked up
     * @return A promise containing an active secret in accordance with the purpose, or an exception
     */
    public <S extends T> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose) {
        // A purpose whose secret type is neither secretType nor a subtype is rejected by a thrown
        // exception before the provider is asked. The caller gets no failed promise.
        Reject.ifFalse(secretType.isAssignableFrom(purpose.getSecretType()));
        return provider.getActiveSecret(purpose);
    }

    /**
     * Retrieves a secret with the given {@literal stableId}, for the given purpose.
     *
     * @param purpose  The purpose of the secret to lookup
     * @param stableId The stableId of the secret to look up.
     * @param <S>      The type of secret being looked up.
     * @return A promise containing an active secret in accordance with the purpose and the requested stableId,
     * or an exception.
     */
    public <S extends T> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String stableId) {
        Reject.ifFalse(secretType.isAssignableFrom(purpose.getSecretType()));
        // The stable id is passed through unchanged, so id matching is left entirely to the
        // provider.
        return provider.getNamedSecret(purpose, stableId);
    }

    /**
     * Retrieves valid secrets for a specific purpose.
     *
     * @param purpose The purpose for which the secrets are used for.
     * @param <S>     Implicit argument for the class which the secret contains.
     * @return A promise containing a stream of secrets denoted by the purpose.
     */
    public <S extends T> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose) {
        Reject.ifFalse(secretType.isAssignableFrom(purpose.getSecretType()));
        // An allowed purpose returns whatever stream the provider gives, which may be empty.
        return provider.getValidSecrets(purpose);
    }

    /**
     * Does nothing.
     */
    public void refresh() { }

    /**
     * Not supported.
     */
    public void rotate(Purpose<? extends T> purpose, String newActiveSecretId) {
        // Active secrets cannot be changed through this wrapper; such changes have to go to the
        // stores behind the provider.
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    public void retire(Purpose<? extends T> purpose, String secretIdToRetire) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    public void revoke(String secretId) {
        throw new UnsupportedOperationException();
    }
}
