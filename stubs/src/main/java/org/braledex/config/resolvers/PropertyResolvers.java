// Stand-in for the maker's configuration library: ready-made property resolvers.
package org.braledex.config.resolvers;

import java.util.Optional;

/**
 * Factory methods for property resolvers.
 */
public final class PropertyResolvers {

    private PropertyResolvers() {
    }

    public static PropertyResolver environmentVariablePropertyResolver() {
        return name -> Optional.ofNullable(System.getenv(name));
    }
}
