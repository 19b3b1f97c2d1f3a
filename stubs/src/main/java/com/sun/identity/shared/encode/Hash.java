// Stand-in for the host server's hashing helper: the SHA-1 digest of a text, as base64 text.
package com.sun.identity.shared.encode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Hashes text.
 */
public final class Hash {

    private Hash() {
    }

    /**
     * Returns the SHA-1 digest of the UTF-8 encoding of the text, as base64 text.
     *
     * @param text the text
     * @return the digest
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is not available", e);
        }
    }
}
