// Stand-in for the maker's secrets library: a secret made of raw bytes, such as a password.
package org.braledex.secrets;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.Arrays;

/**
 * A secret made of raw bytes; a password is its UTF-8 encoding.
 */
public class GenericSecret extends Secret {

    private final byte[] data;

    /**
     * Creates a secret over a copy of the bytes.
     *
     * @param stableId the stable ID
     * @param data the bytes
     * @param expiryTime when the secret expires, or null
     */
    public GenericSecret(String stableId, byte[] data, Instant expiryTime) {
        super(stableId, expiryTime);
        this.data = data.clone();
    }

    /**
     * Creates a password secret that does not expire; the clock is the one of the caller and is only read to check
     * that it is given.
     *
     * @param stableId the stable ID
     * @param password the password characters
     * @param clock the caller's clock
     * @return the secret
     */
    public static GenericSecret password(String stableId, char[] password, Clock clock) {
        if (clock == null) {
            throw new NullPointerException("clock");
        }
        return new GenericSecret(stableId, utf8(password), null);
    }

    static byte[] utf8(char[] chars) {
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] bytes = Arrays.copyOf(buffer.array(), buffer.limit());
        Arrays.fill(buffer.array(), (byte) 0);
        return bytes;
    }

    /**
     * Returns a copy of the bytes.
     *
     * @return the bytes
     */
    public byte[] reveal() {
        return data.clone();
    }

    /**
     * Returns the bytes decoded as UTF-8 characters.
     *
     * @return the characters
     */
    public char[] revealAsUtf8() {
        CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(data));
        return Arrays.copyOf(chars.array(), chars.limit());
    }
}
