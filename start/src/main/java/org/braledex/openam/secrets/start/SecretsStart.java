// The start: plays the host server's part (loads the plug-in) and prints what the global secrets resolve labels to.
package org.braledex.openam.secrets.start;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.homedirectory.AMHomeDirectoryService;
import org.braledex.openam.plugins.StartupType;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.secrets.SecretsProviderFacade;
import org.braledex.openam.secrets.config.SecretsPlugin;
import org.braledex.openam.secrets.guice.SecretsGuiceModule;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyFormatRaw;

/**
 * Does the host's part for the secrets plug-in: builds the injector, installs and starts the plug-in on a fresh home
 * directory, then prints, for each secret label given, the key that the global secrets resolve it to.
 */
public final class SecretsStart {

    private SecretsStart() {
    }

    /**
     * Runs the start.
     *
     * @param args the secret labels to look up
     * @throws Exception if the plug-in cannot be installed or started
     */
    public static void main(String[] args) throws Exception {
        if (System.getProperty(AMHomeDirectoryService.HOME_PROPERTY) == null) {
            Files.createDirectories(Path.of("target"));
            System.setProperty(AMHomeDirectoryService.HOME_PROPERTY,
                    Files.createTempDirectory(Path.of("target"), "am-home").toString());
        }
        Injector injector = Guice.createInjector(new SecretsGuiceModule());
        InjectorHolder.setInjector(injector);

        SecretsPlugin plugin = injector.getInstance(SecretsPlugin.class);
        plugin.onInstall();
        plugin.onStartup(StartupType.FIRST_TIME_INSTALL);
        System.out.println("Plug-in " + plugin.getPluginVersion() + " started, home directory "
                + System.getProperty(AMHomeDirectoryService.HOME_PROPERTY));

        SecretsProviderFacade secrets = injector.getInstance(Secrets.class).getGlobalSecrets();
        for (String label : args) {
            try {
                CryptoKey secret = secrets.getActiveSecret(Purpose.purpose(label, CryptoKey.class)).getOrThrow();
                Key key = secret.export(KeyFormatRaw.INSTANCE);
                System.out.println(label + ": " + key.getAlgorithm() + " " + secret.getClass().getSimpleName()
                        + ", stable ID " + secret.getStableId());
            } catch (NoSuchSecretException | IllegalArgumentException e) {
                System.out.println(label + ": not found: " + e.getMessage());
            }
        }
    }
}
