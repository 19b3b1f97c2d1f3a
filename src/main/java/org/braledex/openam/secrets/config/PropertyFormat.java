/*
 * Decodes secret values read from properties into secret builders, one enum constant per encoding.
 * Plain and base64 constants decode directly. The encrypted constants first decrypt the text with
 * DecodeAction under AccessController.doPrivileged, then delegate to PLAIN, BASE64 or PEM, so each
 * format builds on another instead of repeating its decoding. Google KMS and PEM support are built
 * in two nested holder classes on first use, so a system property, Google credentials or the Guice
 * injector are only touched when such a constant decodes.
 */
package org.braledex.openam.secrets.config;

import com.google.api.pathtemplate.ValidationException;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.kms.v1.CryptoKeyName;
import com.google.inject.ConfigurationException;
import com.google.inject.ProvisionException;
import com.sun.identity.security.DecodeAction;
import com.sun.identity.shared.configuration.SystemPropertiesManager;

import java.io.IOException;
import java.security.AccessController;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openam.utils.Time;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.gcpkms.GoogleKmsEncryptedPropertyFormat;
import org.braledex.secrets.gcpkms.GoogleKmsSecretStore;
import org.braledex.secrets.propertyresolver.PemPropertyFormat;
import org.braledex.secrets.propertyresolver.PropertyFormatBase64;
import org.braledex.secrets.propertyresolver.SecretKeyPropertyFormat;
import org.braledex.secrets.propertyresolver.SecretPropertyFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enumeration of supported property formats for decoding secrets loaded from properties.
 */
@EvolvingAll
public enum PropertyFormat implements SecretPropertyFormat {
    /**
     * Plain secret.
     */
    PLAIN {
        @Override
        public SecretBuilder decode(String value) {
            // The whole value becomes the password characters, with no trimming or decoding.
            return new SecretBuilder().password(value.toCharArray());
        }
    },

    /**
     * Secret in base64 form.
     */
    BASE64 {
        @Override
        public SecretBuilder decode(String value) {
            return PropertyFormatBase64.BASE64.decode(value);
        }
    },

    /**
     * Plain secret in encrypted form.
     */
    ENCRYPTED_PLAIN {
        @Override
        public SecretBuilder decode(String value) throws NoSuchSecretException {
            String decrypted = AccessController.doPrivileged(new DecodeAction(value));
            return PLAIN.decode(decrypted);
        }
    },

    /**
     * Base64-encoded secret in encrypted form.
     */
    ENCRYPTED_BASE64 {
        @Override
        public SecretBuilder decode(String value) throws NoSuchSecretException {
            String decrypted = AccessController.doPrivileged(new DecodeAction(value));
            // The decrypted text is base64, which SecretKeyPropertyFormat decodes through BASE64
            // and wraps as a key using the "RAW" argument instead of as a password.
            return new SecretKeyPropertyFormat(BASE64, "RAW").decode(decrypted);
        }
    },

    /**
     * Encrypted value containing an HMAC key.
     */
    @Deprecated
    ENCRYPTED_HMAC_KEY {
        @Override public SecretBuilder decode(String value) throws NoSuchSecretException {
            String decrypted = AccessController.doPrivileged(new DecodeAction(value));
            return new SecretKeyPropertyFormat(BASE64, "HMAC").decode(decrypted);
        }
    },

    /**
     * Base64-encoded value containing an HMAC key.
     */
    @Deprecated
    BASE64_HMAC_KEY {
        @Override
        public SecretBuilder decode(String value) throws NoSuchSecretException {
            return new SecretKeyPropertyFormat(BASE64, "HMAC").decode(value);
        }
    },

    /**
     * Secret encrypted with a Google KMS key.
     */
    GOOGLE_KMS_ENCRYPTED {
        @Override
        public SecretBuilder decode(String propertyValue) throws NoSuchSecretException {
            // The holder field is null when no key name is configured or KMS setup failed;
            // decoding then fails on each call with NoSuchSecretException instead of during enum
            // initialisation.
            if (KmsPropertyFormatHolder.GOOGLE_KMS_ENCRYPTED != null) {
                return KmsPropertyFormatHolder.GOOGLE_KMS_ENCRYPTED.decode(propertyValue);
            } else {
                throw new NoSuchSecretException("Google KMS decryption is not available");
            }
        }
    },

    /**
     * HMAC key secret encrypted with a Google KMS key.
     */
    @Deprecated
    GOOGLE_KMS_ENCRYPTED_HMAC_KEY {
        @Override
        public SecretBuilder decode(String propertyValue) throws NoSuchSecretException {
            // Decrypts through GOOGLE_KMS_ENCRYPTED first, so it fails the same way when KMS is
            // unavailable.
            return new SecretKeyPropertyFormat(GOOGLE_KMS_ENCRYPTED, "HMAC").decode(propertyValue);
        }
    },

    /**
     * PEM-encoded secret.
     */
    PEM {
        @Override
        public SecretBuilder decode(String propertyValue) throws NoSuchSecretException {
            return PemPropertyFormatHolder.PEM_PROPERTY_FORMAT.decode(propertyValue);
        }
    },

    /**
     * Encrypted PEM-encoded secret.
     */
    ENCRYPTED_PEM {
        @Override
        public SecretBuilder decode(String propertyValue) throws NoSuchSecretException {
            // Decrypts with ENCRYPTED_PLAIN, takes the raw data of that password and passes it to
            // PEM's promise-based decode, blocking until the result is ready.
            return PEM.decodeToPromise(ENCRYPTED_PLAIN.decode(propertyValue).getRawData())
                      .getOrThrowIfInterrupted();
        }
    },

    /**
     * Google KMS encrypted PEM-encoded secret.
     */
    GOOGLE_KMS_ENCRYPTED_PEM {
        @Override
        public SecretBuilder decode(String propertyValue) throws NoSuchSecretException {
            return PEM.decodeToPromise(GOOGLE_KMS_ENCRYPTED.decode(propertyValue).getRawData())
                      .getOrThrowIfInterrupted();
        }
    },
    /**
     * Ends the constant list; the semicolon is required because the enum declares nested classes
     * after its constants.
     */
    ;

    /**
     * The JVM initialises this holder, and so asks the injector for secrets, only when PEM or a
     * PEM-based constant first decodes.
     */
    private static class PemPropertyFormatHolder {
        private static final Logger logger = LoggerFactory.getLogger(PemPropertyFormatHolder.class);

        private static final Purpose<GenericSecret> PEM_DECRYPTION_PURPOSE =
                Purpose.purpose("am.global.services.secrets.pem.decryption", GenericSecret.class);

        // Relies on the injector being available to provide the global decryption keys.
        static final SecretPropertyFormat PEM_PROPERTY_FORMAT = loadPemPropertyFormat();

        private static SecretPropertyFormat loadPemPropertyFormat() {
            try {
                // When the injector cannot supply Secrets it throws ProvisionException or
                // ConfigurationException; catching them keeps unencrypted PEM decoding working
                // instead of failing class initialisation.
                Secrets secrets = InjectorHolder.getInstance(Secrets.class);
                return new PemPropertyFormat(secrets.getGlobalSecrets(), PEM_DECRYPTION_PURPOSE);
            } catch (ProvisionException | ConfigurationException e) {
                // Fall back to a PEM format without support for encrypted private keys.
                logger.error("Unable to retrieve global secrets: encrypted PEM private keys will not be supported", e);
                return new PemPropertyFormat();
            }
        }
    }

    private static class KmsPropertyFormatHolder {
        private static final Logger logger = LoggerFactory.getLogger(KmsPropertyFormatHolder.class);

        /**
         * Computed once per class load; a missing property or failed setup leaves it null and is
         * not retried later.
         */
        static final SecretPropertyFormat GOOGLE_KMS_ENCRYPTED = loadGoogleKmsEncryptedFormat();

        private static SecretPropertyFormat loadGoogleKmsEncryptedFormat() {
            String keyName = SystemPropertiesManager.get("org.braledex.openam.secrets.googlekms.decryptionkey");
            if (StringUtils.isBlank(keyName)) {
                logger.error("No key specified for Google KMS decryption - set system property "
                        + "org.braledex.openam.secrets.googlekms.decryptionkey");
                return null;
            }

            try {
                // Splits the resource name into project, location, key ring and key; a malformed
                // name throws ValidationException, caught below.
                CryptoKeyName cryptoKeyName = CryptoKeyName.parse(keyName);

                // Every purpose maps to the single configured key, and credentials come from
                // Google application default credentials, whose lookup can throw IOException.
                GoogleKmsSecretStore secretStore = GoogleKmsSecretStore.builder()
                        .keyRing(cryptoKeyName.getProject(), cryptoKeyName.getLocation(), cryptoKeyName.getKeyRing())
                        .cryptoKeyMapping(purpose -> cryptoKeyName.getCryptoKey())
                        .credentials(GoogleCredentials.getApplicationDefault())
                        .clock(Time.getClock())
                        .build();

                return new GoogleKmsEncryptedPropertyFormat(secretStore, Purpose.DATA_DECRYPTION);
            } catch (IOException | ValidationException e) {
                logger.error("Error loading Google KMS property format support", e);
                return null;
            }
        }
    }
}
