// Stand-in for the maker's configuration library: reads each property from its own file in a folder.
package org.braledex.config.resolvers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.braledex.util.DirectoryWatcher;

/**
 * Resolves {@code name} to the trimmed content of the file {@code name + suffix} in a folder, if there is one. With a
 * watcher (may be null), values are kept until the watcher reports their file changed.
 */
public class FlatFileResolver implements PropertyResolver {

    private final Path directory;
    private final String suffix;
    private final DirectoryWatcher watcher;
    private final Map<Path, Optional<String>> cache = new HashMap<>();

    public FlatFileResolver(Path directory, String suffix, DirectoryWatcher watcher) {
        this.directory = directory;
        this.suffix = suffix == null ? "" : suffix;
        this.watcher = watcher;
    }

    @Override
    public Optional<String> getProperty(String name) {
        Path fileName = directory.getFileSystem().getPath(name + suffix);
        if (fileName.isAbsolute() || fileName.getNameCount() != 1 || fileName.toString().matches("\\.{0,2}")) {
            return Optional.empty();
        }
        Path file = directory.resolve(fileName);
        if (watcher == null) {
            return read(file);
        }
        synchronized (cache) {
            if (watcher.hasChanged(this, file)) {
                cache.remove(file);
            }
            return cache.computeIfAbsent(file, FlatFileResolver::read);
        }
    }

    private static Optional<String> read(Path file) {
        try {
            return Optional.of(Files.readString(file, StandardCharsets.UTF_8).trim());
        } catch (NoSuchFileException e) {
            return Optional.empty();
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read " + file, e);
        }
    }
}
