/*
 * Validates a service account ID attribute by checking it against the IDs of the accounts
 * configured in the global GoogleCloudServiceAccountService singleton. The public constructor
 * fetches that singleton from the injected service registry once, at construction. validate then
 * reads the account sub-configurations again on every call.
 */
package org.braledex.openam.secrets.config;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceAttributeValidator;

import java.util.Set;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates that a service account specified in one of the GCP secret store configs actually conforms to
 * one of the service accounts that exists in the global {@link GoogleCloudServiceAccountService}.
 */
public class GoogleCloudServiceAccountIdValidator implements ServiceAttributeValidator {

    private static final Logger logger = LoggerFactory.getLogger(GoogleCloudServiceAccountIdValidator.class);

    private final GoogleCloudServiceAccountService serviceAccountService;

    @VisibleForTesting
    GoogleCloudServiceAccountIdValidator(GoogleCloudServiceAccountService serviceAccountService) {
        this.serviceAccountService = serviceAccountService;
    }

    public GoogleCloudServiceAccountIdValidator() {
        this(lookupServiceAccountService());
    }

    private static GoogleCloudServiceAccountService lookupServiceAccountService() {
        try {
            AnnotatedServiceRegistry serviceRegistry = InjectorHolder.getInstance(AnnotatedServiceRegistry.class);
            return serviceRegistry
                    .getGlobalSingleton(GoogleCloudServiceAccountService.class);
        } catch (SSOException | SMSException e) {
            // A failed registry lookup aborts construction with an unchecked exception.
            throw new IllegalStateException("Unable to lookup GCP service account service", e);
        }
    }

    @Override
    public boolean validate(Set<String> values) {
        try {
            // Only the first value is checked; any other values in the set are ignored.
            String accountId = CollectionUtils.getFirstItem(values);
            return serviceAccountService.serviceAccounts().idSet().contains(accountId);
        } catch (SMSException | SSOException e) {
            logger.error("Unable to check status of GCP service account id", e);
            // A failure to read the configuration is logged and the value is reported as invalid.
            return false;
        }
    }
}
