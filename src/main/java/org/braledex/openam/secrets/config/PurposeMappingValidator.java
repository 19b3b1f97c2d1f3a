/*
 * Rejects a purpose mapping on a key store based secret store when another mapping in the same
 * store already uses its secret ID, after basic checks on the submitted attributes. validate takes
 * the store and mapping IDs from the config path. It finds the store through the injected
 * AnnotatedServiceRegistry, in the realm or globally, and compares the submitted secret ID with
 * every other mapping's.
 */
package org.braledex.openam.secrets.config;

import com.sun.identity.shared.datastruct.CollectionHelper;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.sm.ServiceConfigException;
import org.braledex.openam.sm.ServiceConfigValidatorV2;
import org.braledex.openam.sm.ServiceErrorException;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.StringUtils;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceConfigValidatorV2 implementation to prevent duplicates of a mapping between Secret Purpose and Secret ID.
 * <p>
 * As an example given two following purpose mappings:
 * <p>
 * 1. purpose.1 -> secret.id.1
 * 2. purpose.2 -> secret.id.1
 * <p>
 * Mapping number 2 is rejected, since the store already has a mapping for the same secret ID.
 */
@EvolvingAll
public class PurposeMappingValidator implements ServiceConfigValidatorV2 {

    private static final Logger logger = LoggerFactory.getLogger(PurposeMappingValidator.class);

    private final AnnotatedServiceRegistry serviceRegistry;

    /**
     * Creates the validator.
     *
     * @param serviceRegistry to look up the secret store configuration by service name.
     */
    @Inject
    public PurposeMappingValidator(AnnotatedServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    @Override
    public void validate(Realm realm, String serviceName, List<String> configPath, Map<String, Set<String>> attributes)
            throws ServiceConfigException, ServiceErrorException {
        // Entry 0 is the store ID and entry 2 the ID of the mapping being validated, so a path
        // shorter than three entries is refused.
        Reject.ifTrue(configPath.size() < 3);

        Set<String> aliases = attributes.get("aliases");
        String secretId = CollectionHelper.getMapAttr(attributes, "secretId");

        if (CollectionUtils.isEmpty(aliases)) {
            throw new ServiceConfigException("Alias values are missing");
        }

        if (aliases.stream().anyMatch(String::isEmpty)) {
            throw new ServiceConfigException("There are empty values in the aliases list");
        }

        if (StringUtils.isEmpty(secretId)) {
            throw new ServiceConfigException("Secret value is missing");
        }

        String id = configPath.get(0);
        String subConfigId = configPath.get(2);

        boolean duplicated = false;
        try {
            // asSubclass throws ClassCastException for stores that are not key store based; that
            // case is only logged and the mapping passes.
            Class<? extends KeyStoreBasedSecretStoreProvider> configType = serviceRegistry
                    .findTypeByServiceName(serviceName)
                    .asSubclass(KeyStoreBasedSecretStoreProvider.class);

            Optional<? extends KeyStoreBasedSecretStoreProvider> instance;

            // A null realm means the store is global configuration.
            if (realm == null) {
                instance = serviceRegistry.getGlobalInstance(configType, id);
            } else {
                instance = serviceRegistry.getRealmInstance(configType, realm, id);
            }

            KeyStoreBasedSecretStoreProvider store = instance
                    .orElseThrow(() -> new IllegalStateException("Unable to find secret store"));

            Multiple<PurposeMapping> purposeMappings = store.mappings();

            // Skipping the mapping's own ID lets an existing mapping be saved again. Example: m1
            // and m2 both use secret ID x; saving m2 skips m2, finds x on m1, and is rejected.
            duplicated = purposeMappings.idSet()
                    .stream()
                    // skip the mapping being validated
                    .filter(m -> !m.equals(subConfigId))
                    .map(LambdaExceptionUtils.rethrowFunction(mappingId -> purposeMappings.get(mappingId)))
                    .anyMatch(m -> m.secretId().equals(secretId));
        } catch (ClassCastException e) {
            logger.debug("Ignoring duplicate aliases for non-keystore secret store: {}", serviceName);
        } catch (Exception ex) {
            // Any other failure, such as a missing store or an error loading a mapping rethrown by
            // rethrowFunction, becomes ServiceErrorException rather than a validation rejection.
            throw new ServiceErrorException("Unable to validate config", ex);
        }

        if (duplicated) {
            throw new ServiceConfigException("A mapping for the provided secret ID already exists");
        }
    }

}
