// Stand-in for the maker's configuration library: asks several resolvers in turn.
package org.braledex.config.resolvers;

import java.util.List;
import java.util.Optional;

/**
 * Resolves a property with the first of its resolvers, in the order given, that has a value for it.
 */
public final class ChainedPropertyResolver implements PropertyResolver {

    private final List<PropertyResolver> resolvers;

    private ChainedPropertyResolver(List<PropertyResolver> resolvers) {
        this.resolvers = resolvers;
    }

    public static ChainedPropertyResolver of(PropertyResolver... resolvers) {
        return new ChainedPropertyResolver(List.of(resolvers));
    }

    @Override
    public Optional<String> getProperty(String name) {
        return resolvers.stream().map(resolver -> resolver.getProperty(name)).flatMap(Optional::stream).findFirst();
    }
}
