// Stand-in for the host server's realm: a value over the realm's path.
package org.braledex.openam.core.realms;

/**
 * A realm, equal to any realm with the same path, such as "/" or "/alpha/beta".
 */
public final class Realm {

    private final String path;

    private Realm(String path) {
        this.path = path;
    }

    // The path gets one leading slash and no trailing one: "alpha/" is "/alpha".
    public static Realm of(String path) {
        return new Realm("/" + path.trim().replaceAll("^/+|/+$", ""));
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
