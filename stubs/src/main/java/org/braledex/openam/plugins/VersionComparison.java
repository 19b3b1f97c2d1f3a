// Stand-in for the host server's comparison of dotted plug-in versions.
package org.braledex.openam.plugins;

/**
 * Compares dotted numeric versions, a missing part counting as 0: positive when b is newer than a.
 */
public final class VersionComparison {

    private VersionComparison() {
    }

    public static int compareVersionStrings(String a, String b) {
        String[] first = a.trim().split("\\.");
        String[] second = b.trim().split("\\.");
        for (int i = 0; i < Math.max(first.length, second.length); i++) {
            int difference = Integer.compare(part(second, i), part(first, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        return index < parts.length ? Integer.parseInt(parts[index]) : 0;
    }
}
