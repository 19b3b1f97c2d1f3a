// Stand-in for the host server's check of a configuration, told which service it belongs to.
package org.braledex.openam.sm;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.openam.core.realms.Realm;

/**
 * Checks a configuration, such as a sub-configuration, before it is saved.
 */
public interface ServiceConfigValidatorV2 {

    /**
     * Checks the attributes.
     *
     * @param realm the realm, or null for global configuration
     * @param serviceName the name of the service: the simple name of its configuration interface
     * @param configPath the path of the configuration, such as [instance ID, sub-configuration name, ID]
     * @param attributes the attribute values, by attribute name
     * @throws ServiceConfigException when the configuration is not valid
     * @throws ServiceErrorException when the check itself fails
     */
    void validate(Realm realm, String serviceName, List<String> configPath, Map<String, Set<String>> attributes)
            throws ServiceConfigException, ServiceErrorException;
}
