// Stand-in for the host server's check of a whole configuration instance before it is saved.
package org.braledex.openam.sm;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.openam.core.realms.Realm;

/**
 * Checks a configuration instance (path: [instance ID]; realm null when global) before it is saved.
 */
public interface ServiceConfigValidator {

    void validate(Realm realm, List<String> configPath, Map<String, Set<String>> attributes)
            throws ServiceConfigException;
}
