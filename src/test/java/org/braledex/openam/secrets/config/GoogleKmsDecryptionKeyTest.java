package org.braledex.openam.secrets.config;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.braledex.secrets.NoSuchSecretException;
import org.junit.jupiter.api.Test;

/** In a JVM of its own: the KMS format reads its setting once. */
class GoogleKmsDecryptionKeyTest {

    @Test
    void kmsFormatFailsWithAMalformedKeyName() {
        System.setProperty("org.braledex.openam.secrets.googlekms.decryptionkey", "projects/p/not-a-key");

        assertThrows(NoSuchSecretException.class, () -> PropertyFormat.GOOGLE_KMS_ENCRYPTED.decode("c2VjcmV0"));
    }
}
