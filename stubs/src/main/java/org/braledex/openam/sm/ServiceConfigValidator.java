// Stand-in for the host server's check of a whole configuration instance before it is saved.
package org.braledex.openam.sm;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.openam.core.realms.Realm;

/**
 * Checks a configuration instance before it is saved.
 */
public interface ServiceConfigValidator {

    /**
     * Checks the attributes.
     *
     * @param realm the realm, or null for global configuration
     * @param configPath the path of the configuration: the instance ID
     * @param attributes the attribute values, by attribute name
     * @throws ServiceConfigException when the configuration is not valid
     */
    void validate(Realm realm, List<String> configPath, Map<String, Set<String>> attributes)
            throws ServiceConfigException;
}
