// Stand-in for the host server's check of a configuration, told which service it belongs to.
package org.braledex.openam.sm;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.openam.core.realms.Realm;

/**
 * Checks a configuration, such as a sub-configuration, of the named service before it is saved.
 */
public interface ServiceConfigValidatorV2 {

    void validate(Realm realm, String serviceName, List<String> configPath, Map<String, Set<String>> attributes)
            throws ServiceConfigException, ServiceErrorException;
}
