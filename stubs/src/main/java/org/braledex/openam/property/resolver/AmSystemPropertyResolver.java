// Stand-in for the host server's property resolver over its own settings.
package org.braledex.openam.property.resolver;

import com.sun.identity.shared.configuration.SystemPropertiesManager;

import java.util.Optional;

import org.braledex.config.resolvers.PropertyResolver;

/**
 * Resolves properties from the host server's settings.
 */
public enum AmSystemPropertyResolver implements PropertyResolver {
    INSTANCE;

    @Override
    public Optional<String> getProperty(String name) {
        return Optional.ofNullable(SystemPropertiesManager.get(name));
    }
}
