// Stand-in for the host server's realm: a value over the realm's path.
package org.braledex.openam.core.realms;

import java.util.Objects;

/**
 * A realm, identified by its path such as "/" or "/alpha/beta"; {@link #of(String)} adds a missing leading
 * slash and removes trailing ones. Two realms with the same path are equal.
 */
public final class Realm {

    private final String path;

    private Realm(String path) {
        this.path = path;
    }

    public static Realm of(String path) {
        String clean = Objects.requireNonNull(path, "path").trim();
        if (!clean.startsWith("/")) {
            clean = "/" + clean;
        }
        while (clean.length() > 1 && clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }
        return new Realm(clean);
    }

    public String asPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Realm && ((Realm) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
