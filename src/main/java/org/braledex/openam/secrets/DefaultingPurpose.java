package org.braledex.openam.secrets;

import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;

/**
 * A default purpose, together with the format of the custom purposes that instances (such as one
 * OAuth2 client) may have configured in its place.
 *
 * @param <S> the type of secret.
 */
@EvolvingAll
public class DefaultingPurpose<S extends Secret> {

    private final Purpose<S> defaultPurpose;
    private final String customPurposeFormat;

    /**
     * Constructs a defaulting purpose.
     *
     * @param defaultPurpose the purpose used when an instance has no secret of its own.
     * @param customPurposeFormat the format of an instance's secret ID, with {@code %s} for the instance ID.
     */
    public DefaultingPurpose(Purpose<S> defaultPurpose, String customPurposeFormat) {
        this.defaultPurpose = defaultPurpose;
        this.customPurposeFormat = customPurposeFormat;
    }

    /**
     * The default purpose.
     *
     * @return the default purpose.
     */
    public Purpose<S> getDefaultPurpose() {
        return defaultPurpose;
    }

    /**
     * The custom purpose of an instance: the secret ID made from the format and the instance ID, of the same secret
     * type as the default purpose.
     *
     * @param instanceId the instance ID.
     * @return the custom purpose.
     */
    public Purpose<S> getCustomPurpose(String instanceId) {
        return Purpose.purpose(SecretsUtils.secretId(customPurposeFormat, instanceId),
                defaultPurpose.getSecretType());
    }
}
