// Stand-in for the maker's utility library: tells which files of a folder changed, so readers can drop what they cached.
package org.braledex.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import javax.inject.Singleton;

/**
 * Watches folders by the modification times of their files. Each asker (held weakly) is told which files were added,
 * changed or removed since it last asked about that folder; on its first question every file counts as added.
 */
@Singleton
public class DirectoryWatcher {

    private final Map<Object, Map<Path, Map<Path, FileTime>>> seenByAsker = new WeakHashMap<>();

    public synchronized Set<Path> changedFiles(Object asker, Path directory) {
        Map<Path, FileTime> now = modificationTimes(directory);
        Map<Path, FileTime> before = seenByAsker.computeIfAbsent(Objects.requireNonNull(asker), a -> new HashMap<>())
                .put(directory, now);
        Set<Path> changed = new HashSet<>(now.keySet());
        if (before != null) {
            changed.addAll(before.keySet());
            changed.removeIf(file -> Objects.equals(before.get(file), now.get(file)));
        }
        return changed;
    }

    private static Map<Path, FileTime> modificationTimes(Path directory) {
        Map<Path, FileTime> times = new HashMap<>();
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                try {
                    if (Files.isRegularFile(file)) {
                        times.put(file, Files.getLastModifiedTime(file));
                    }
                } catch (NoSuchFileException e) {
                    // Removed while listing: it is not there.
                }
            }
        } catch (NoSuchFileException e) {
            return times;
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read the folder " + directory, e);
        }
        return times;
    }
}
