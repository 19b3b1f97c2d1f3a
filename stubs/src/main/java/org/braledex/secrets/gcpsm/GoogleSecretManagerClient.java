// Stand-in for a Google Secret Manager client: reads a project's secrets from a local folder in place of the server.
package org.braledex.secrets.gcpsm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;

import com.google.auth.oauth2.GoogleCredentials;

/**
 * Reads the latest value of the secrets of one Google Cloud project. Google Secret Manager cannot be reached, so the
 * secret {@code name} is the text (UTF-8, taken as it is) of the file {@code <dir>/<project>/<name>}, where
 * {@code <dir>} is the system property {@value #DIR_PROPERTY} (default {@value #DEFAULT_DIR}).
 */
public class GoogleSecretManagerClient {

    /** The system property naming the folder of the projects' secrets. */
    public static final String DIR_PROPERTY = "org.braledex.secrets.gcpsm.dir";
    /** The default folder of the projects' secrets. */
    public static final String DEFAULT_DIR = "target/gcp-secret-manager";

    private final String project;

    /**
     * Creates a client of a project's secrets.
     *
     * @param credentials the credentials to reach Secret Manager with
     * @param project the Google Cloud project
     */
    public GoogleSecretManagerClient(GoogleCredentials credentials, String project) {
        Objects.requireNonNull(credentials, "credentials");
        this.project = Objects.requireNonNull(project, "project");
    }

    /**
     * Returns the value of a secret.
     *
     * @param name the secret name
     * @return the value, or empty when the project has no such secret
     * @throws UncheckedIOException when the secret exists but cannot be read
     */
    public Optional<String> getSecret(String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
            return Optional.empty();
        }
        Path file = Paths.get(System.getProperty(DIR_PROPERTY, DEFAULT_DIR), project, name);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read secret " + name + " of project " + project, e);
        }
    }
}
