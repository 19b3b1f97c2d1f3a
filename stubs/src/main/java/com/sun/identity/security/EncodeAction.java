// Stand-in for the host server's encryption of a value with its encryption password.
package com.sun.identity.security;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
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

    static final int SALT_LENGTH = 16;
    static final int IV_LENGTH = 12;
    static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] value;

    public EncodeAction(byte[] value) {
        this.value = value.clone();
    }

    @Override
    public String run() {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(salt), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value);
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(salt.length + iv.length + encrypted.length)
                    .put(salt).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt value", e);
        }
    }

    static SecretKey deriveKey(byte[] salt) throws GeneralSecurityException {
        String password = System.getProperty("org.braledex.openam.encryption.password", "host-encryption-password");
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10_000, 256);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            spec.clearPassword();
        }
    }
}
