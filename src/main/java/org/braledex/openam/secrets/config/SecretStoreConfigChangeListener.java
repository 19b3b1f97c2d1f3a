/*
 * Receives change notices for a whole secret store or a single purpose mapping, each with realm
 * name and change type.
 */
package org.braledex.openam.secrets.config;

import org.braledex.openam.secrets.SecretStoreWithMappings;

/**
 * Notified when a secret store configuration or one of its mappings changes.
 */
public interface SecretStoreConfigChangeListener {

    void secretStoreHasChanged(SecretStoreWithMappings secretStore, String realmName, int changeType);

    void secretStoreMappingHasChanged(PurposeMapping mapping, String realmName, int changeType);
}
