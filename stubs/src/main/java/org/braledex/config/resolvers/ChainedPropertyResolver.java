// Stand-in for the maker's configuration library: asks several resolvers in turn.
package org.braledex.config.resolvers;

import java.util.List;
import java.util.Optional;

/**
 * Resolves a property with the first of its resolvers that has a value for it.
 */
public final class ChainedPropertyResolver implements PropertyResolver {

    private final List<PropertyResolver> resolvers;

    private ChainedPropertyResolver(List<PropertyResolver> resolvers) {
        this.resolvers = resolvers;
    }

    /**
     * Creates a chain of resolvers, asked in the order given.
     *
     * @param resolvers the resolvers
     * @return the chain
     */
    public static ChainedPropertyResolver of(PropertyResolver... resolvers) {
        return new ChainedPropertyResolver(List.of(resolvers));
    }

    @Override
    public Optional<String> getProperty(String name) {
        for (PropertyResolver resolver : resolvers) {
            Optional<String> value = resolver.getProperty(name);
            if (value.isPresent()) {
                return value;
            }
        }
        return Optional.empty();
    }
}
