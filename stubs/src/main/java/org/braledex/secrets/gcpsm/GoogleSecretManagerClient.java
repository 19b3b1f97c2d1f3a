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
 * Reads a project's secret {@code name} as the text of the file {@code <dir>/<project>/<name>}, where {@code <dir>}
 * is the system property {@code org.braledex.secrets.gcpsm.dir} (default {@code target/gcp-secret-manager}).
 */
public class GoogleSecretManagerClient {

    private final String project;

    public GoogleSecretManagerClient(GoogleCredentials credentials, String project) {
        Objects.requireNonNull(credentials, "credentials");
        this.project = Objects.requireNonNull(project, "project");
    }

    public Optional<String> getSecret(String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
            return Optional.empty();
        }
        Path file = Paths.get(System.getProperty("org.braledex.secrets.gcpsm.dir", "target/gcp-secret-manager"),
                project, name);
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
