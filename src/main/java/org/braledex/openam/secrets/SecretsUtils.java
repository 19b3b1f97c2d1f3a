/*
 * Static helpers for secret-store setup. They write secret files and restrict them to their owner,
 * build purpose mappings and file-system store configs in memory, and derive realm-qualified
 * purpose labels. They also pass secret bytes through EncodeAction, compute stable key IDs from
 * public keys, and adapt raw keys for JWE. The realm label helpers both go through cleanRealm and
 * then sanitisePurposeLabel, so their labels contain only letters, digits and dots.
 * writeSecretFile locks the file down through lockDownFilePermissions after writing it.
 * getDefaultKeyStore looks up the same ID that DefaultKeyStoreSecretStore reports. The class holds
 * no mutable state.
 */
package org.braledex.openam.secrets;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.security.EncodeAction;
import com.sun.identity.shared.configuration.SystemPropertiesManager;
import com.sun.identity.shared.encode.Hash;
import com.sun.identity.sm.SMSException;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.security.AccessController;
import java.security.Key;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwe.JweAlgorithmType;
import org.braledex.json.jose.jws.SupportedEllipticCurve;
import org.braledex.openam.annotations.EvolvingAll;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.secrets.config.FileSystemSecretStore;
import org.braledex.openam.secrets.config.KeyStoreSecretStore;
import org.braledex.openam.secrets.config.PropertyFormat;
import org.braledex.openam.secrets.config.PurposeMapping;
import org.braledex.openam.secrets.config.SecretIdRegistry;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyEncryptionKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.util.Reject;
import org.braledex.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EvolvingAll
public class SecretsUtils {

    /**
     * Kept equal to the ID returned by DefaultKeyStoreSecretStore.id(), so getDefaultKeyStore
     * resolves that store.
     */
    private static final String DEFAULT_KEYSTORE_ID = "default-keystore";

    private static final Logger logger = LoggerFactory.getLogger(SecretsUtils.class);

    /**
     * Create a file with the given purposeLabel as the name & containing the given content.
     * The file is created in the given secrets directory and its permissions are locked down.
     * @param secretsPath the path to write the secret file to
     * @param purposeLabel the name of the file.
     * @param fileContent the raw bytes for the content of the file.
     * @return the path to the file created.
     * @throws IOException if anything breaks while creating the file.
     */
    public static Path writeSecretFile(Path secretsPath, String purposeLabel, byte[] fileContent) throws IOException {
        // Creates any missing parent directories and does nothing if the directory already exists,
        // so calls for different labels share one directory.
        Files.createDirectories(secretsPath);
        // The label is resolved as a child of the directory; Files.write with no options creates
        // the file, or truncates an existing one, before writing all the bytes.
        Path secretPath = Files.write(secretsPath.resolve(purposeLabel), fileContent);
        // Permissions are restricted only after the content is written; afterwards the file has no
        // owner write bit on POSIX, so writing the same label again may be refused.
        lockDownFilePermissions(secretPath);
        return secretPath;
    }

    /**
     * Create a purpose mapping for the given purposeLabel from the given list of aliases
     * @param secretIdRegistry the registry of secret Ids
     * @param keyStore the keystore being configured
     * @param purposeLabel the secret ID/purpose label
     * @param aliases the key aliases to map to that purpose
     * @param realm a configured Realm object or empty if global
     * @param authorizationToken the authorization token
     * @throws SMSException if the configuration cannot be read or updated
     * @throws SSOException if the authorization token is not valid
     */
    public static void createKeyStorePurposeMapping(SecretIdRegistry secretIdRegistry,
                                                    KeyStoreSecretStore keyStore,
                                                    String purposeLabel,
                                                    List<String> aliases,
                                                    Optional<Realm> realm,
                                                    SSOToken authorizationToken) throws SMSException, SSOException {
        // Chooses the candidate IDs by scope: a present realm gives that realm's secret IDs, an
        // empty Optional gives the global ones, both looked up with the caller's token.
        Set<String> secretIds = realm.map(r -> secretIdRegistry.getRealmSecretIds(authorizationToken, r))
                .orElseGet(() -> secretIdRegistry.getGlobalSecretIds(authorizationToken));

        // Validation comes before the keystore is touched, so an unknown label makes Reject throw
        // and leaves the mappings unchanged.
        Reject.ifFalse(secretIds.contains(purposeLabel));

        keyStore.mappings().add(purposeLabel, purposeMapping(purposeLabel, aliases));
    }

    /**
     * Builds an in-memory PurposeMapping whose accessors return the given label and the very same
     * aliases list, so later changes to that list show through aliases().
     */
    public static PurposeMapping purposeMapping(String label, List<String> aliases) {
        return new PurposeMapping() {
            @Override
            public String secretId() {
                return label;
            }

            @Override
            public List<String> aliases() {
                return aliases;
            }
        };

    }

    /**
     * Normalises a realm to one leading slash and no trailing slash: null or empty gives "/", and
     * "sub/" becomes "/sub/" then "/sub"; only one trailing slash is removed, so "a//" becomes
     * "/a/".
     */
    private static String cleanRealm(String realm) {
        if (realm == null) {
            return "/";
        } else {
            if (!realm.startsWith("/")) {
                realm = "/" + realm;
            }
            if (realm.length() > 1 && realm.endsWith("/")) {
                realm = realm.substring(0, realm.length() - 1);
            }
            return realm;
        }
    }

    /**
     * True for null, the empty string and "/", since cleanRealm maps all three to "/".
     */
    private static boolean isRoot(String realm) {
        return "/".equals(cleanRealm(realm));
    }

    /**
     * Encodes the characters as UTF-8 and passes exactly the encoded bytes to EncodeAction under
     * doPrivileged, returning the UTF-8 bytes of the resulting string.
     */
    public static byte[] encryptSecret(char[] secret) {
        CharBuffer cb = CharBuffer.wrap(secret);
        ByteBuffer b = StandardCharsets.UTF_8.encode(cb);

        // The encoder's backing array can be longer than the encoded data, so only limit() bytes
        // are copied out.
        byte[] passBytes = new byte[b.limit()];
        b.get(passBytes);

        // Zeroes the whole backing array, spare capacity included, so the buffer no longer holds
        // the plain bytes after the copy.
        Arrays.fill(b.array(), (byte) 0);

        @SuppressWarnings("unchecked")
        String encryptedValue = AccessController.doPrivileged(
                new EncodeAction(passBytes));

        return encryptedValue.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Unlike encryptSecret, the raw bytes are Base64-encoded first, so binary input reaches
     * EncodeAction as ASCII text; for example, bytes 0x00 0xFF become "AP8=" before encoding.
     */
    public static byte[] encodeAndEncryptSecret(byte[] secret) {
        @SuppressWarnings("unchecked")
        String encryptedValue = AccessController.doPrivileged(
                new EncodeAction(Base64.getEncoder().encode(secret)));
        return encryptedValue.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns a fixed FileSystemSecretStore view whose suffix is always empty, so the file looked
     * for is named exactly after the secret ID.
     */
    public static FileSystemSecretStore fileSystemSecretStore(String id, Path path, PropertyFormat propertyFormat) {
        return new FileSystemSecretStore() {
            @Override
            public String id() {
                return id;
            }

            @Override
            public String directory() {
                // Recomputed on every call: the path is normalised and, if relative, made absolute
                // against the current working directory.
                return path.normalize().toAbsolutePath().toString();
            }

            @Override
            public Optional<String> suffix() {
                return Optional.empty();
            }

            @Override
            public PropertyFormat format() {
                return propertyFormat;
            }
        };
    }

    public static Purpose<KeyEncryptionKey> realmQualifiedEncryptionPurpose(String realm, String rootPurpose) {
        // Root realms become "Root"; otherwise the leading slash is dropped and inner slashes turn
        // into dots, so "/a/b" with purpose "x" gives "a.b.x".
        String realmLabel = isRoot(realm) ? "Root" : cleanRealm(realm).substring(1).replace('/', '.');
        String label = realmLabel + "." + rootPurpose;
        // Sanitising after joining strips characters other than letters, digits and dots, so realm
        // "/my-realm" yields "myrealm.x" and realms differing only in such characters get the same
        // label.
        return Purpose.purpose(sanitisePurposeLabel(label), KeyEncryptionKey.class);
    }


    public static String realmQualifiedPurposeLabel(String realm, String label) {
        // Same realm rule as realmQualifiedEncryptionPurpose, so a null realm with label "key"
        // gives "Root.key".
        String realmLabel = isRoot(realm) ? "Root" : cleanRealm(realm).substring(1).replace('/', '.');
        return sanitisePurposeLabel(realmLabel + "." + label);
    }

    public static KeyStoreSecretStore getDefaultKeyStore(AnnotatedServiceRegistry serviceRegistry) throws SMSException, SSOException {
        // Turns a missing global instance into an IllegalStateException instead of returning null.
        return serviceRegistry.getGlobalInstance(KeyStoreSecretStore.class, DEFAULT_KEYSTORE_ID)
                        .orElseThrow(() -> new IllegalStateException("default keystore not available"));
    }

    public static String secretId(String secretIdFormat, String instanceName) {
        // Only the instance name is sanitised before it replaces the format's placeholder, so
        // "x.%s.y" with "my node" gives "x.mynode.y"; the format text itself is not sanitised.
        return String.format(secretIdFormat, SecretsUtils.sanitisePurposeLabel(instanceName));
    }

    public static String sanitisePurposeLabel(String label) {
        // Removes, without replacing, every character that is not an ASCII letter, digit or dot,
        // so "a_b-c" becomes "abc"; a null label throws NullPointerException.
        return label.replaceAll("[^a-zA-Z0-9.]", "");
    }

    /**
     * Lock down file permissions and ACLs so only the process's user can read its files.
     *
     * This supports both POSIX and ACL based file systems (Linux and Windows...)
     * @param file the file.
     * @throws IOException if any i/o operation fails.
     */
    public static void lockDownFilePermissions(Path file) throws IOException {
        // Either view is null when the file system lacks it; both are applied when both exist, and
        // if neither exists the file is left as is without error.
        PosixFileAttributeView posixView = Files.getFileAttributeView(file, PosixFileAttributeView.class);
        AclFileAttributeView aclView = Files.getFileAttributeView(file, AclFileAttributeView.class);
        if (posixView != null) {
            // Replaces all permission bits with owner read alone, removing owner write and every
            // group and other bit.
            posixView.setPermissions(EnumSet.of(PosixFilePermission.OWNER_READ));
        }
        if (aclView != null) {
            UserPrincipal owner = Files.getOwner(file);
            AclEntry acl = AclEntry.newBuilder()
                    .setPrincipal(owner)
                    .setType(AclEntryType.ALLOW)
                    .setPermissions(AclEntryPermission.READ_DATA,
                            AclEntryPermission.READ_NAMED_ATTRS,
                            AclEntryPermission.SYNCHRONIZE)
                    .build();
            // Replaces the whole ACL with this single ALLOW entry, so entries for any other
            // principal are dropped.
            aclView.setAcl(Collections.singletonList(acl));
        }
    }

    /**
     * Generates a static ID for the given key.   This allows {@link KeyStoreSecretStore} instances to
     * associate the same keystore alias with multiple static IDs.
     *
     * @param keyUse The key use
     * @param internalId The internal key Id
     * @param key the public key
     * @return the static ID of the key
     */
    public static String getStaticId(String keyUse, String internalId, PublicKey key) {
        // EC keys hash the internal ID, key use, curve name and the decimal affine coordinates,
        // joined by colons.
        if (key instanceof ECPublicKey) {
            ECPublicKey ecPublicKey = (ECPublicKey) key;
            BigInteger xi = ecPublicKey.getW().getAffineX();
            BigInteger yi = ecPublicKey.getW().getAffineY();

            SupportedEllipticCurve curve = SupportedEllipticCurve.forKey(ecPublicKey);
            // The exact string feeds the hash, so any change to its separators or order changes
            // every static ID already derived.
            return Hash.hash(internalId + ":" + keyUse + ":" + curve.getStandardName() + ":" + xi.toString() + ":"
                    + yi.toString());
        }
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rsaPublicKey = (RSAPublicKey) key;
            // No separator follows the key use or sits between modulus and exponent; internal ID
            // "k", use "sig", modulus 77 and exponent 3 hash "k:sig773".
            return Hash.hash(internalId + ":" + keyUse + rsaPublicKey.getModulus().toString()
                    + rsaPublicKey.getPublicExponent().toString());
        }
        // Any other key type reaches this line, and so does a null key, because both instanceof
        // tests fail.
        throw new IllegalArgumentException("Public key type '" + key + "' not supported.");
    }

    /**
     * Returns the configured keyId provider, or the default keyId provider if one is not configured using the
     * {@code org.braledex.openam.secrets.keystore.keyid.provider} system property.
     * @return the keyId provider
     */
    public static KeyStoreKeyIdProvider getKeyStoreKeyIdProvider() {
        // Read on every call, so a change to the property affects later calls.
        String keyIdProvider = SystemPropertiesManager.get("org.braledex.openam.secrets.keystore.keyid.provider");

        if (!Strings.isNullOrEmpty(keyIdProvider)) {
            try {
                // The named class is instantiated through the injector; a class that is not a
                // KeyStoreKeyIdProvider subtype makes asSubclass throw ClassCastException, which
                // propagates because only ReflectiveOperationException is caught.
                return InjectorHolder.getInstance(Class.forName(keyIdProvider).asSubclass(KeyStoreKeyIdProvider.class));
            } catch (ReflectiveOperationException e) {
                // A class that cannot be loaded is logged, and control falls through to the
                // default provider.
                logger.error("Unable to instantiate keystore key ID provider implementation: {}", keyIdProvider, e);
            }
        }

        return new DefaultKeyStoreKeyIdProvider();
    }

    /**
     * Convert a raw encryption key the form needed for JSON Web Encryption.  It is assumed that the given key's raw
     * form will be a {@link SecretKey} that needs to be converted into a {@link SecretKeySpec} using a specific
     * algorithm for the encryption key.  In the case of an AES Key Wrap algorithm, then an AES spec is supplied.
     *
     * There are 3 cases:
     * <ol>
     *     <li>Direct CEK - the secret key is converted to a SecretKeySpec with the algorithm from the EncryptionMethod</li>
     *     <li>AES Key Wrap - a generic AES SecretKeySpec is created with the raw bytes from the actual key</li>
     *     <li>Other -no conversion occurs and direct key is returned</li>
     * </ol>
     *
     * @param raw the jsonCryptoKey for the encryption key
     * @param keyEncryptionAlgorithm the algorithm
     * @param encryptionAlgorithm the encryption method
     * @return a key suitable for consumption by JsonCrypto.
     * @throws NoSuchSecretException if there is a problem loading the key
     */
    public static Key convertRawEncryptionKey(CryptoKey raw, JweAlgorithm keyEncryptionAlgorithm,
            EncryptionMethod encryptionAlgorithm) throws NoSuchSecretException {

        // Only this export can raise the declared NoSuchSecretException.
        Key rawEncryptionKey = raw.export(KeyFormatRaw.INSTANCE);

        // Conversion applies only to secret keys whose format is "RAW" and which have an
        // encoding; any other key is returned unchanged.
        if (rawEncryptionKey instanceof SecretKey && "RAW".equals(rawEncryptionKey.getFormat())
                && rawEncryptionKey.getEncoded() != null) {
            // DIRECT is checked first, and its spec takes the algorithm name of the content
            // encryption method rather than of the key algorithm.
            if (keyEncryptionAlgorithm == JweAlgorithm.DIRECT) {
                return new SecretKeySpec(rawEncryptionKey.getEncoded(),
                        encryptionAlgorithm.getEncryptionAlgorithm());
            } else if (keyEncryptionAlgorithm.getAlgorithmType() == JweAlgorithmType.AES_KEYWRAP) {
                // AES key-wrap algorithms get a generic "AES" spec over the same bytes, whatever
                // the key length.
                return new SecretKeySpec(rawEncryptionKey.getEncoded(), "AES");
            }
        }

        return rawEncryptionKey;
    }
}
