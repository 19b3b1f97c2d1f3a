// Stand-in for the maker's Google KMS library: a JCA provider whose cipher works over local key files in place of Google KMS.
package org.braledex.secrets.gcpkms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.cloud.kms.v1.CryptoKeyName;

/**
 * A JCA provider named {@value #NAME} with one cipher, {@value #CIPHER}, that encrypts and decrypts with the crypto
 * key that a {@link KeyHandle} names.
 * <p>
 * Google KMS cannot be reached, so each crypto key is a local file {@code <dir>/<project>/<location>/<keyRing>/<key>}
 * holding the base64 text of an AES key (128, 192 or 256 bits; 256 is usual), where {@code <dir>} is the system
 * property {@value #DIR_PROPERTY} (default {@value #DEFAULT_DIR}). The ciphertext is a 12-byte random IV followed by
 * the AES-GCM ciphertext with its 128-bit tag: {@code IV || AES/GCM/NoPadding(key, IV).doFinal(plaintext)}.
 */
public class GoogleKmsProvider extends Provider {

    private static final long serialVersionUID = 1L;

    /** The provider name. */
    public static final String NAME = "GoogleKMS";
    /** The cipher algorithm name. */
    public static final String CIPHER = "GoogleKMS";
    /** The system property naming the folder of the key files. */
    public static final String DIR_PROPERTY = "org.braledex.secrets.gcpkms.dir";
    /** The default folder of the key files. */
    public static final String DEFAULT_DIR = "target/gcp-kms";

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * Creates the provider.
     */
    public GoogleKmsProvider() {
        super(NAME, "1.0", "Google KMS crypto keys over local key files");
        putService(new Service(this, "Cipher", CIPHER, KmsCipher.class.getName(), null, null));
    }

    /**
     * A key that names a crypto key and does not hold its material, which stays in the key file.
     */
    public static final class KeyHandle implements SecretKey {

        private static final long serialVersionUID = 1L;

        private final String name;

        /**
         * Creates a handle.
         *
         * @param name the crypto key
         */
        public KeyHandle(CryptoKeyName name) {
            this.name = name.toString();
        }

        /**
         * Returns the crypto key's resource name, {@code projects/p/locations/l/keyRings/r/cryptoKeys/k}.
         *
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * Returns the key file of the crypto key.
         *
         * @return the path of the file
         */
        public Path keyFile() {
            CryptoKeyName key = CryptoKeyName.parse(name);
            return Paths.get(System.getProperty(DIR_PROPERTY, DEFAULT_DIR),
                    key.getProject(), key.getLocation(), key.getKeyRing(), key.getCryptoKey());
        }

        @Override
        public String getAlgorithm() {
            return CIPHER;
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }

        @Override
        public String toString() {
            return "KeyHandle{" + name + "}";
        }
    }

    /**
     * The cipher: reads the key file when initialised, and does AES-GCM over the whole input at the end.
     */
    public static final class KmsCipher extends CipherSpi {

        private final ByteArrayOutputStream input = new ByteArrayOutputStream();
        private int mode;
        private SecretKeySpec aesKey;
        private SecureRandom random;

        /**
         * Creates the cipher; the JCA calls this.
         */
        public KmsCipher() {
            // Initialised by engineInit.
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom secureRandom) throws InvalidKeyException {
            if (!(key instanceof KeyHandle)) {
                throw new InvalidKeyException("Not a Google KMS key handle: " + key);
            }
            if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE) {
                throw new InvalidKeyException("Only encryption and decryption are supported");
            }
            Path file = ((KeyHandle) key).keyFile();
            try {
                byte[] material = Base64.getDecoder().decode(Files.readString(file, StandardCharsets.UTF_8).trim());
                aesKey = new SecretKeySpec(material, "AES");
            } catch (IOException | IllegalArgumentException e) {
                throw new InvalidKeyException("Unable to read crypto key file " + file, e);
            }
            mode = opmode;
            random = secureRandom != null ? secureRandom : new SecureRandom();
            input.reset();
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom secureRandom)
                throws InvalidKeyException {
            engineInit(opmode, key, secureRandom);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom secureRandom)
                throws InvalidKeyException {
            engineInit(opmode, key, secureRandom);
        }

        @Override
        protected byte[] engineUpdate(byte[] in, int offset, int length) {
            input.write(in, offset, length);
            return new byte[0];
        }

        @Override
        protected int engineUpdate(byte[] in, int offset, int length, byte[] out, int outOffset) {
            input.write(in, offset, length);
            return 0;
        }

        @Override
        protected byte[] engineDoFinal(byte[] in, int offset, int length) throws BadPaddingException {
            if (aesKey == null) {
                throw new IllegalStateException("Cipher not initialised");
            }
            if (in != null) {
                input.write(in, offset, length);
            }
            byte[] data = input.toByteArray();
            input.reset();
            try {
                Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
                if (mode == Cipher.ENCRYPT_MODE) {
                    byte[] iv = new byte[IV_LENGTH];
                    random.nextBytes(iv);
                    gcm.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(TAG_BITS, iv));
                    byte[] sealed = gcm.doFinal(data);
                    byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
                    System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
                    return out;
                }
                if (data.length < IV_LENGTH + TAG_BITS / 8) {
                    throw new BadPaddingException("Ciphertext too short");
                }
                gcm.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
                return gcm.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            } catch (BadPaddingException e) {
                throw e;
            } catch (GeneralSecurityException e) {
                BadPaddingException failure = new BadPaddingException("Google KMS cipher failed: " + e.getMessage());
                failure.initCause(e);
                throw failure;
            }
        }

        @Override
        protected int engineDoFinal(byte[] in, int offset, int length, byte[] out, int outOffset)
                throws ShortBufferException, BadPaddingException {
            byte[] result = engineDoFinal(in, offset, length);
            if (out.length - outOffset < result.length) {
                throw new ShortBufferException("Output buffer too small");
            }
            System.arraycopy(result, 0, out, outOffset, result.length);
            return result.length;
        }

        @Override
        protected void engineSetMode(String cipherMode) throws java.security.NoSuchAlgorithmException {
            throw new java.security.NoSuchAlgorithmException("No modes: the cipher is always AES-GCM");
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            throw new NoSuchPaddingException("No paddings: the cipher is always AES-GCM");
        }

        @Override
        protected int engineGetBlockSize() {
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLength) {
            return input.size() + inputLength + IV_LENGTH + TAG_BITS / 8;
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }
    }
}
