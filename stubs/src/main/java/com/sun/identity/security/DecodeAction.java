// Stand-in for the host server's decryption of a value encrypted with its encryption password.
package com.sun.identity.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Decrypts a value made by {@link EncodeAction}, with the same encryption password.
 */
public class DecodeAction implements PrivilegedAction<String> {

    private final String value;

    /**
     * Creates the action.
     *
     * @param value the encrypted value, as base64 text
     */
    public DecodeAction(String value) {
        this.value = value;
    }

    /**
     * Decrypts the value.
     *
     * @return the decrypted bytes as UTF-8 text
     * @throws IllegalArgumentException when the value is not an encrypted value or the password is wrong
     */
    @Override
    public String run() {
        try {
            byte[] data = Base64.getDecoder().decode(value.trim());
            int offset = EncodeAction.SALT_LENGTH + EncodeAction.IV_LENGTH;
            if (data.length < offset + EncodeAction.TAG_BITS / 8) {
                throw new IllegalArgumentException("Value is too short to be encrypted");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    EncodeAction.deriveKey(Arrays.copyOfRange(data, 0, EncodeAction.SALT_LENGTH)),
                    new GCMParameterSpec(EncodeAction.TAG_BITS, data, EncodeAction.SALT_LENGTH, EncodeAction.IV_LENGTH));
            return new String(cipher.doFinal(data, offset, data.length - offset), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to decrypt value", e);
        }
    }
}
