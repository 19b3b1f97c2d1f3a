/*
 * Builds a property-resolver secret store that looks each secret up first as an environment
 * variable, then through the AM system property resolver, and decodes values with the configured
 * format. The ID is fixed to the interface's simple name. Each getStore call builds a new resolver
 * chain and a new store, and the context is not used.
 */
package org.braledex.openam.secrets.config;

import org.braledex.config.resolvers.ChainedPropertyResolver;
import org.braledex.config.resolvers.PropertyResolver;
import org.braledex.config.resolvers.PropertyResolvers;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.property.resolver.AmSystemPropertyResolver;
import org.braledex.openam.secrets.SecretException;
import org.braledex.openam.secrets.SecretStoreContext;
import org.braledex.openam.secrets.SimpleSecretStoreProvider;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.propertyresolver.PropertyResolverSecretStore;
import org.braledex.secrets.propertyresolver.SecretPropertyFormat;

/**
 * A EnvironmentAndSystemPropertySecretStore is a standard property resolver secret store, but offers environment
 * variables as the first choice for accessing secrets, with java/am system properties second.
 */
@Config(scope = Config.Scope.GLOBAL)
public interface EnvironmentAndSystemPropertySecretStore extends SimpleSecretStoreProvider {

    @Override
    default String id() {
        return EnvironmentAndSystemPropertySecretStore.class.getSimpleName();
    }

    @Attribute(order = 100, requiredValue = true)
    default PropertyFormat format() {
        // Base64 unless configured otherwise; configuration must supply a value.
        return PropertyFormat.BASE64;
    }

    @Override
    default SecretStore<Secret> getStore(SecretStoreContext ignored) throws SecretException {

        // The environment resolver comes first in the chain, so an environment variable takes
        // precedence over a system property of the same name.
        PropertyResolver resolver = ChainedPropertyResolver.of(getEnvironmentVariableResolver(),
                getSystemPropertyResolver());

        SecretPropertyFormat format = format();

        // The raw cast adapts PropertyResolverSecretStore to the declared SecretStore<Secret>
        // return type.
        return (SecretStore) new PropertyResolverSecretStore(resolver, format);
    }

    /**
     * Overridable hooks that let an implementation swap either resolver without changing getStore.
     */
    default PropertyResolver getEnvironmentVariableResolver() {
        return PropertyResolvers.environmentVariablePropertyResolver();
    }

    default PropertyResolver getSystemPropertyResolver() {
        return AmSystemPropertyResolver.INSTANCE;
    }

}
