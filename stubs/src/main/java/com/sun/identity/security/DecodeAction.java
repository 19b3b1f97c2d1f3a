// Stand-in for the host server's decryption of a value encrypted with its encryption password.
package com.sun.identity.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Decrypts a value made by {@link EncodeAction} to UTF-8 text (IllegalArgumentException when it cannot).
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
            int length = data.length - EncodeAction.HEADER_LENGTH;
            if (length < 16) {
                throw new IllegalArgumentException("Value is too short to be encrypted");
            }
            Cipher cipher = EncodeAction.cipher(Cipher.DECRYPT_MODE, data);
            return new String(cipher.doFinal(data, EncodeAction.HEADER_LENGTH, length), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to decrypt value", e);
        }
    }
}
