/*
 * Holds a set of trusted keys, a certificate list and a CRL list, stored exactly as the
 * constructor receives them, with no copying.
 */
package app.passport;

import java.security.Security;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public final class CryptoConfig {
    public final Set trustedKeys;
    public final List certificates;
    public final List crls;

    static {
        // Loading the class registers the Spongy Castle provider at position 1, so JCA lookups
        // that name no provider try it before the platform's own.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        Logger.getLogger("org.jmrtd");
        new CertificateIssuerSelector();
    }

    public CryptoConfig(Set trustedKeys, List certificates, List crls) {
        this.trustedKeys = trustedKeys;
        this.certificates = certificates;
        this.crls = crls;
    }

    public final Set getTrustedKeys() {
        return this.trustedKeys;
    }

    public final List getCertificates() {
        return this.certificates;
    }

    public final List getCrls() {
        return this.crls;
    }
}
