// Stand-in for the maker's secrets library: a secret made of raw bytes, such as a password.
package org.braledex.secrets;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;

/**
 * A secret made of raw bytes (held as a copy); a password is its UTF-8 encoding.
 */
public class GenericSecret extends Secret {

    private final byte[] data;

    public GenericSecret(String stableId, byte[] data, Instant expiryTime) {
        super(stableId, expiryTime);
        this.data = data.clone();
    }

    public static GenericSecret password(String stableId, char[] password, Clock clock) {
        Objects.requireNonNull(clock, "clock");
        return new GenericSecret(stableId, utf8(password), null);
    }

    static byte[] utf8(char[] chars) {
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] bytes = Arrays.copyOf(buffer.array(), buffer.limit());
        Arrays.fill(buffer.array(), (byte) 0);
        return bytes;
    }

    public byte[] reveal() {
        return data.clone();
    }

    public char[] revealAsUtf8() {
        CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(data));
        return Arrays.copyOf(chars.array(), chars.limit());
    }
}
