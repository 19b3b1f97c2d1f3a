package org.braledex.openam.secrets.config;

import java.util.Set;

import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;

/**
 * Contains global level configuration for secret stores.
 */
@Config(scope = Config.Scope.GLOBAL, hiddenFromConfigUi = true)
public interface GlobalSecrets {

    /**
     * The secret store types to use globally.
     *
     * @return the store types
     */
    @Attribute(order = 100)
    Set<String> storeTypes();

}
