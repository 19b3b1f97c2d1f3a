// Stand-in for the maker's secrets library: property values in PEM (certificates and private keys, plain or encrypted).
package org.braledex.secrets.propertyresolver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretsProvider;

/**
 * Decodes PEM certificates (the first is used) and PKCS#8 RSA or EC private keys, plain or encrypted (PBES2) with the
 * password that is the active secret of a purpose.
 */
public class PemPropertyFormat implements SecretPropertyFormat {

    private static final Pattern BLOCK =
            Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);

    private final SecretsProvider provider;
    private final Purpose<GenericSecret> passwordPurpose;

    public PemPropertyFormat() {
        this.provider = null;
        this.passwordPurpose = null;
    }

    public PemPropertyFormat(SecretsProvider provider, Purpose<GenericSecret> passwordPurpose) {
        this.provider = Objects.requireNonNull(provider);
        this.passwordPurpose = Objects.requireNonNull(passwordPurpose);
    }

    @Override
    public SecretBuilder decode(String value) throws NoSuchSecretException {
        SecretBuilder builder = new SecretBuilder();
        Matcher block = BLOCK.matcher(value);
        if (!block.find()) {
            throw new NoSuchSecretException("The value holds no PEM block");
        }
        do {
            String type = block.group(1);
            byte[] der;
            try {
                der = Base64.getDecoder().decode(block.group(2).replaceAll("\\s", ""));
            } catch (IllegalArgumentException e) {
                throw new NoSuchSecretException("The PEM block " + type + " is not valid base64", e);
            }
            switch (type) {
            case "CERTIFICATE":
                if (builder.getCertificate() == null) {
                    builder.certificate(certificate(der));
                }
                break;
            case "PRIVATE KEY":
                builder.secretKey(privateKey(der));
                break;
            case "ENCRYPTED PRIVATE KEY":
                builder.secretKey(privateKey(decrypt(der)));
                break;
            default:
                throw new NoSuchSecretException("Unsupported PEM block: " + type);
            }
        } while (block.find());
        return builder;
    }

    private static X509Certificate certificate(byte[] der) throws NoSuchSecretException {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (GeneralSecurityException e) {
            throw new NoSuchSecretException("Invalid certificate", e);
        }
    }

    private static PrivateKey privateKey(byte[] pkcs8) throws NoSuchSecretException {
        GeneralSecurityException last = null;
        for (String algorithm : List.of("RSA", "EC")) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            } catch (GeneralSecurityException e) {
                last = e;
            }
        }
        throw new NoSuchSecretException("The private key is not a PKCS#8 RSA or EC key", last);
    }

    private byte[] decrypt(byte[] der) throws NoSuchSecretException {
        if (provider == null) {
            throw new NoSuchSecretException("No password is available to decrypt an encrypted private key");
        }
        char[] password = provider.getActiveSecret(passwordPurpose).getOrThrow().revealAsUtf8();
        try {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            AlgorithmParameters parameters = info.getAlgParameters();
            // For PBES2 the scheme name is not enough: its parameters name the full algorithm.
            String algorithm = "PBES2".equals(info.getAlgName()) ? parameters.toString() : info.getAlgName();
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password)), parameters);
            return info.getKeySpec(cipher).getEncoded();
        } catch (IOException | GeneralSecurityException e) {
            throw new NoSuchSecretException("Unable to decrypt the private key", e);
        } finally {
            Arrays.fill(password, '\0');
        }
    }
}
