package org.braledex.openam.secrets;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    /**
     * Reads the mappings as the aliases of each secret ID.
     *
     * @return the aliases by secret ID.
     * @throws SecretInitialisationException if the mappings cannot be read.
     */
    default Map<String, List<String>> aliasesBySecretId() throws SecretInitialisationException {
        Map<String, List<String>> aliasesBySecretId = new LinkedHashMap<>();
        try {
            Multiple<PurposeMapping> mappings = mappings();
            for (String mappingId : mappings.idSet()) {
                PurposeMapping mapping = mappings.get(mappingId);
                aliasesBySecretId.put(mapping.secretId(), mapping.aliases());
            }
        } catch (SMSException | SSOException e) {
            throw new SecretInitialisationException("Unable to read the mappings of secret store " + id(), e);
        }
        return aliasesBySecretId;
    }
}
