// Stand-in for the maker's secrets library: trusts the certificates held as secrets of a purpose.
package org.braledex.secrets;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.net.ssl.X509TrustManager;

import org.braledex.secrets.keys.CryptoKey;

/**
 * Trusts a chain whose first certificate is one of the purpose's valid secrets' certificates, or is valid now and
 * signed by one of them.
 */
public class SecretsTrustManager implements X509TrustManager {

    private final SecretsProvider provider;
    private final Purpose<? extends CryptoKey> purpose;

    SecretsTrustManager(SecretsProvider provider, Purpose<? extends CryptoKey> purpose) {
        this.provider = provider;
        this.purpose = purpose;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trusted().toArray(new X509Certificate[0]);
    }

    private void check(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("No certificate to check");
        }
        X509Certificate leaf = chain[0];
        for (X509Certificate trusted : trusted()) {
            if (trusted.equals(leaf)) {
                return;
            }
            try {
                leaf.verify(trusted.getPublicKey());
                leaf.checkValidity();
                return;
            } catch (GeneralSecurityException e) {
                // Not signed by this certificate, or not valid now: try the next one.
            }
        }
        throw new CertificateException("The certificate " + leaf.getSubjectX500Principal()
                + " is not trusted for " + purpose);
    }

    private List<X509Certificate> trusted() {
        return provider.getValidSecrets(purpose).getOrThrowIfInterrupted()
                .map(CryptoKey::getCertificate)
                .flatMap(Optional::stream)
                .collect(Collectors.toList());
    }
}
