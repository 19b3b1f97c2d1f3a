/*
 * Checks purpose mapping attributes with the parent PurposeMappingValidator first, then adds one
 * more rule: the "aliases" attribute may hold at most one value. A mapping with two or more
 * aliases raises ServiceConfigException, and so does anything the parent rejects.
 */
package org.braledex.openam.secrets.config;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.sm.ServiceConfigException;
import org.braledex.openam.sm.ServiceErrorException;

/**
 * A version of the PurposeMappingValidator which only allows a single alias per mapping.
 */
@EvolvingAll
public class SingleAliasPurposeMappingValidator extends PurposeMappingValidator {

    /**
     * Construct an instance.
     * @param serviceRegistry the service registry.
     */
    @Inject
    public SingleAliasPurposeMappingValidator(AnnotatedServiceRegistry serviceRegistry) {
        super(serviceRegistry);
    }

    @Override
    public void validate(Realm realm, String serviceName, List<String> configPath,
            Map<String, Set<String>> attributes) throws ServiceConfigException, ServiceErrorException {
        // Parent checks run first, so their errors surface before the alias count is examined.
        super.validate(realm, serviceName, configPath, attributes);

        Set<String> aliases = attributes.get("aliases");
        // Zero or one alias passes this check; two or more are rejected.
        if (aliases.size() > 1) {
            throw new ServiceConfigException("Only a single alias per mapping is allowed for this secret store type");
        }
    }
}
