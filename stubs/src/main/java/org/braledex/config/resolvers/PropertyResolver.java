// Stand-in for the maker's configuration library: looks a property up by name.
package org.braledex.config.resolvers;

import java.util.Optional;

/**
 * Resolves a property name to its value.
 */
public interface PropertyResolver {

    /**
     * Returns the value of the property.
     *
     * @param name the property name
     * @return the value, or empty when the property is not set
     */
    Optional<String> getProperty(String name);
}
