/*
 * Configures a secret store that reads each secret from a file inside one directory, named after
 * the secret ID plus an optional suffix, and decodes its content with the configured format.
 * getStore builds a new flat-file resolver over that directory on every call and wraps it in a
 * property-resolver secret store. The context supplies only an optional directory watcher.
 */
package org.braledex.openam.secrets.config;

import java.nio.file.Paths;
import java.util.Optional;

import org.braledex.config.resolvers.FlatFileResolver;
import org.braledex.config.resolvers.PropertyResolver;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.secrets.SecretException;
import org.braledex.openam.secrets.SecretStoreContext;
import org.braledex.openam.secrets.SimpleSecretStoreProvider;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.propertyresolver.PropertyResolverSecretStore;
import org.braledex.secrets.propertyresolver.SecretPropertyFormat;

/**
 * A FileSystemSecretStore is a system secret store whose Secrets are stored in individual files in a directory.
 * <p>
 * By default it uses the directory "directory" directly, but an optional suffix can be added
 * to the secretId to create the eventual file name to be searched for.
 */
@Config(scope = Config.Scope.REALM_AND_GLOBAL, collection = true)
public interface FileSystemSecretStore extends SimpleSecretStoreProvider {

    @Override
    @Id
    String id();

    @Attribute(order = 100, requiredValue = true)
    String directory();

    @Attribute(order = 200)
    Optional<String> suffix();

    @Attribute(order = 300, requiredValue = true)
    default PropertyFormat format() {
        // Base64 unless configured otherwise; configuration must supply a value.
        return PropertyFormat.BASE64;
    }

    @Override
    default SecretStore<Secret> getStore(SecretStoreContext context) throws SecretException {

        // With no suffix configured, the file name equals the secret ID.
        String suffix = suffix().orElse("");

        // The directory string is used as given; when the context has no watcher, null is passed.
        PropertyResolver resolver = new FlatFileResolver(Paths.get(directory()),
                suffix, context.getDirectoryWatcher().orElse(null));

        SecretPropertyFormat format = format();

        // The raw cast adapts the store to the declared SecretStore<Secret> return type.
        return (SecretStore) new PropertyResolverSecretStore(resolver, format);
    }
}
