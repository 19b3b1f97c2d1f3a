// Stand-in for the host server's home directory, where it keeps its files.
package org.braledex.openam.homedirectory;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Gives the host server's home directory, the setting {@value #HOME_PROPERTY} (default "target/am-home").
 */
public final class AMHomeDirectoryService {

    public static final String HOME_PROPERTY = "org.braledex.openam.home";

    private AMHomeDirectoryService() {
    }

    public static HomeDirectory getHomeDirectory() {
        return new HomeDirectory(Paths.get(System.getProperty(HOME_PROPERTY, "target/am-home")).toAbsolutePath());
    }

    /**
     * The home directory (an absolute path) and the folders in it.
     */
    public static final class HomeDirectory {

        private final Path path;

        private HomeDirectory(Path path) {
            this.path = path;
        }

        public Path getPath() {
            return path;
        }

        public String getEncryptedSecretsDir() {
            return "security/secrets/encrypted";
        }
    }
}
