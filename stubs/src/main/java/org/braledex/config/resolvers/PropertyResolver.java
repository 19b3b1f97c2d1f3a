// Stand-in for the maker's configuration library: looks a property up by name.
package org.braledex.config.resolvers;

import java.util.Optional;

/**
 * Resolves a property name to its value, or empty when the property is not set.
 */
public interface PropertyResolver {

    Optional<String> getProperty(String name);
}
