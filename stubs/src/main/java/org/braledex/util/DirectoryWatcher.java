// Stand-in for the maker's utility library: tells whether files changed, so readers can drop what they cached.
package org.braledex.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.inject.Singleton;

/**
 * Watches files by their modification times: each asker (held weakly) is told whether a file was added, changed or
 * removed since it last asked about it; on its first question about a file, the file counts as changed.
 */
@Singleton
public class DirectoryWatcher {

    private final Map<Object, Map<Path, FileTime>> seenByAsker = new WeakHashMap<>();

    public synchronized boolean hasChanged(Object asker, Path file) {
        FileTime now = modificationTime(file);
        Map<Path, FileTime> seen = seenByAsker.computeIfAbsent(Objects.requireNonNull(asker), a -> new HashMap<>());
        boolean known = seen.containsKey(file);
        FileTime before = seen.put(file, now);
        return !known || !Objects.equals(before, now);
    }

    private static FileTime modificationTime(Path file) {
        try {
            return Files.getLastModifiedTime(file);
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read " + file, e);
        }
    }
}
