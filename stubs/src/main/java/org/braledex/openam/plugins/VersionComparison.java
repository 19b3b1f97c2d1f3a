// Stand-in for the host server's comparison of dotted plug-in versions.
package org.braledex.openam.plugins;

/**
 * Compares dotted numeric versions such as "2.0.1".
 */
public final class VersionComparison {

    private VersionComparison() {
    }

    /**
     * Compares two versions part by part; a missing part counts as 0, so "2.1" equals "2.1.0".
     *
     * @param a the first version
     * @param b the second version
     * @return a positive number when b is newer than a, 0 when they are equal, a negative number otherwise
     * @throws IllegalArgumentException when a part is not a number
     */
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
        if (index >= parts.length) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a dotted numeric version part: " + parts[index], e);
        }
    }
}
