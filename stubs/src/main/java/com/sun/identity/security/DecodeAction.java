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
 * Decrypts a value made by {@link EncodeAction}, with the same encryption password, to UTF-8 text;
 * throws IllegalArgumentException when the value is not encrypted or the password is wrong.
 */
public class DecodeAction implements PrivilegedAction<String> {

    private final String value;

    public DecodeAction(String value) {
        this.value = value;
    }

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
