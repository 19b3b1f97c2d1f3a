package org.braledex.openam.secrets;

import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.secrets.config.PurposeMapping;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;

/**
 * A secret store whose secrets are mapped to secret IDs by purpose mappings.
 */
@EvolvingAll
public interface SecretStoreWithMappings extends BaseSecretStoreProvider {

    /**
     * The mappings of secret IDs to the aliases of secrets in the store.
     *
     * @return the mappings.
     */
    @SubConfig
    Multiple<PurposeMapping> mappings();
}
