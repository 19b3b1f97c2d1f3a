// Stand-in for the maker's secrets library: property values that are the bytes of a secret key.
package org.braledex.secrets.propertyresolver;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretBuilder;

/**
 * Makes a secret key of an algorithm over the bytes that another format decodes.
 */
public class SecretKeyPropertyFormat implements SecretPropertyFormat {

    private final SecretPropertyFormat inner;
    private final String algorithm;

    public SecretKeyPropertyFormat(SecretPropertyFormat inner, String algorithm) {
        this.inner = inner;
        this.algorithm = algorithm;
    }

    @Override
    public SecretBuilder decode(String value) throws NoSuchSecretException {
        SecretBuilder builder = inner.decode(value);
        try {
            return builder.secretKey(new SecretKeySpec(builder.getRawData(), algorithm));
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new NoSuchSecretException("Unable to make a " + algorithm + " key of the value", e);
        }
    }
}
