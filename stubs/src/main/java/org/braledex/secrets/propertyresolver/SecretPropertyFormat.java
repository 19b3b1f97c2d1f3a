// Stand-in for the maker's secrets library: turns the text of a property into the parts of a secret.
package org.braledex.secrets.propertyresolver;

import java.nio.charset.StandardCharsets;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretBuilder;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Decodes a property value into a {@link SecretBuilder}.
 */
public interface SecretPropertyFormat {

    SecretBuilder decode(String value) throws NoSuchSecretException;

    default Promise<SecretBuilder, NoSuchSecretException> decodeToPromise(byte[] rawData) {
        try {
            return Promises.newResultPromise(decode(new String(rawData, StandardCharsets.UTF_8)));
        } catch (NoSuchSecretException e) {
            return Promises.newExceptionPromise(e);
        }
    }
}
