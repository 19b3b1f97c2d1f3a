// Stand-in for the maker's Google KMS library: a JCA provider whose cipher uses local key files in place of Google KMS.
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
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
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
 * A JCA provider with one cipher that decrypts with the crypto key a {@link KeyHandle} names: the base64 AES key in
 * the file {@code <dir>/<project>/<location>/<keyRing>/<key>}, where {@code <dir>} is the system property
 * {@code org.braledex.secrets.gcpkms.dir} (default {@code target/gcp-kms}). An encrypted value is
 * {@code base64(12-byte IV || AES/GCM/NoPadding output with 128-bit tag)}; the cipher takes it after base64.
 */
public class GoogleKmsProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String CIPHER = "GoogleKMS";

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public GoogleKmsProvider() {
        super("GoogleKMS", "1.0", "Google KMS crypto keys over local key files");
        putService(new Service(this, "Cipher", CIPHER, KmsCipher.class.getName(), null, null));
    }

    /** A key that names a crypto key; its material stays in the key file. */
    public static final class KeyHandle implements SecretKey {

        private static final long serialVersionUID = 1L;

        private final String name;

        public KeyHandle(CryptoKeyName name) {
            this.name = name.toString();
        }

        public String getName() {
            return name;
        }

        public Path keyFile() {
            CryptoKeyName key = CryptoKeyName.parse(name);
            return Paths.get(System.getProperty("org.braledex.secrets.gcpkms.dir", "target/gcp-kms"),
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
    }

    /** The cipher: it decrypts only, reading the key file when initialised and the whole input at the end. */
    public static final class KmsCipher extends CipherSpi {

        private final ByteArrayOutputStream input = new ByteArrayOutputStream();
        private SecretKeySpec aesKey;

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            if (!(key instanceof KeyHandle handle)) {
                throw new InvalidKeyException("Not a Google KMS key handle: " + key);
            }
            // Google KMS symmetric crypto keys can also encrypt, but this stub only decrypts and
            // rejects any other mode.
            if (opmode != Cipher.DECRYPT_MODE) {
                throw new InvalidKeyException("Only decryption is supported");
            }
            // Unlike Google KMS, which keeps the key material on its own servers and decrypts
            // there, this stub reads the AES key from the local file that keyFile names and
            // decrypts in this process.
            Path file = handle.keyFile();
            try {
                aesKey = new SecretKeySpec(Base64.getDecoder().decode(Files.readString(file, StandardCharsets.UTF_8)
                        .trim()), "AES");
            } catch (IOException | IllegalArgumentException e) {
                throw new InvalidKeyException("Unable to read crypto key file " + file, e);
            }
            input.reset();
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException {
            engineInit(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException {
            engineInit(opmode, key, random);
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
            if (in != null) {
                input.write(in, offset, length);
            }
            byte[] data = input.toByteArray();
            input.reset();
            if (data.length < IV_LENGTH + TAG_BITS / 8) {
                throw new BadPaddingException("Ciphertext too short");
            }
            try {
                Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
                gcm.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
                return gcm.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            } catch (BadPaddingException e) {
                throw e;
            } catch (GeneralSecurityException e) {
                throw (BadPaddingException) new BadPaddingException("Google KMS cipher failed: " + e.getMessage())
                        .initCause(e);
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
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            throw new NoSuchAlgorithmException("No modes: the cipher is always AES-GCM");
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
            return input.size() + inputLength;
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
