// Stand-in for the host server's home directory, where it keeps its files.
package org.braledex.openam.homedirectory;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Gives the host server's home directory, the setting {@value #HOME_PROPERTY} (default "target/am-home").
 */
public final class AMHomeDirectoryService {

    /** The setting holding the home directory. */
    public static final String HOME_PROPERTY = "org.braledex.openam.home";

    private AMHomeDirectoryService() {
    }

    /**
     * Returns the home directory, read from the setting on each call.
     *
     * @return the home directory
     */
    public static HomeDirectory getHomeDirectory() {
        return new HomeDirectory(Paths.get(System.getProperty(HOME_PROPERTY, "target/am-home")).toAbsolutePath());
    }

    /**
     * The home directory and the folders in it.
     */
    public static final class HomeDirectory {

        private final Path path;

        private HomeDirectory(Path path) {
            this.path = path;
        }

        /**
         * Returns the home directory's absolute path.
         *
         * @return the path
         */
        public Path getPath() {
            return path;
        }

        /**
         * Returns the folder of encrypted secrets, relative to the home directory.
         *
         * @return the relative folder
         */
        public String getEncryptedSecretsDir() {
            return "security/secrets/encrypted";
        }
    }
}
