// Stand-in for the host server's helpers that plug-ins use to install and start their services.
package org.braledex.openam.plugins;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.nio.file.Path;

import javax.inject.Inject;

import org.braledex.openam.homedirectory.AMHomeDirectoryService;
import org.braledex.openam.secrets.BaseSecretStoreProvider;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.sm.AnnotatedServiceRegistry;

/**
 * Installs and starts a plug-in's configuration types and secret store types.
 */
public class PluginTools {

    private final AnnotatedServiceRegistry serviceRegistry;
    private final Secrets secrets;

    @Inject
    public PluginTools(AnnotatedServiceRegistry serviceRegistry, Secrets secrets) {
        this.serviceRegistry = serviceRegistry;
        this.secrets = secrets;
    }

    public void installService(Class<?> type) {
        serviceRegistry.installSchema(type);
    }

    public void installSecretsStoreType(Class<? extends BaseSecretStoreProvider> type) {
        serviceRegistry.installSchema(type);
    }

    public void startService(Class<?> type) throws PluginException {
        checkInstalled(type);
    }

    public void startSecretsStoreType(Class<? extends BaseSecretStoreProvider> type) throws PluginException {
        checkInstalled(type);
        secrets.registerSecretStore(type);
    }

    public Path resolveInstallationPath(String path) {
        return AMHomeDirectoryService.getHomeDirectory().getPath().resolve(path);
    }

    private void checkInstalled(Class<?> type) throws PluginException {
        try {
            if (serviceRegistry.findTypeByServiceName(type.getSimpleName()) != type) {
                throw new PluginException("Service " + type.getName() + " is not installed");
            }
        } catch (SMSException | SSOException e) {
            throw new PluginException("Service " + type.getName() + " is not installed", e);
        }
    }
}
