// Stand-in for the host server's encryption of a value with its encryption password.
package com.sun.identity.security;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts bytes with AES-GCM under a key derived (PBKDF2) from the host's encryption password, the
 * setting "org.braledex.openam.encryption.password" (default "host-encryption-password"). The result is
 * base64 text of salt, IV and cipher text; {@link DecodeAction} reverses it.
 */
public class EncodeAction implements PrivilegedAction<String> {

    // The length of the salt (16 bytes) and IV (12 bytes) that start an encrypted value.
    static final int HEADER_LENGTH = 28;

    private final byte[] value;

    public EncodeAction(byte[] value) {
        this.value = value.clone();
    }

    @Override
    public String run() {
        byte[] header = new byte[HEADER_LENGTH];
        new SecureRandom().nextBytes(header);
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, header).doFinal(value);
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(HEADER_LENGTH + encrypted.length).put(header).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt value", e);
        }
    }

    // The cipher for the value that starts with this salt and IV.
    static Cipher cipher(int mode, byte[] header) throws GeneralSecurityException {
        String password = System.getProperty("org.braledex.openam.encryption.password", "host-encryption-password");
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Arrays.copyOf(header, 16), 10_000, 256);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, header, 16, 12));
            return cipher;
        } finally {
            spec.clearPassword();
        }
    }
}
