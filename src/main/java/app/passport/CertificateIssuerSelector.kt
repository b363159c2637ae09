/*
 * Matches by comparing each X.509 certificate's issuer and subject principals alone; the inherited
 * X509CertSelector criteria are never consulted because match does not call super, and non-X.509
 * certificates always fail.
 */
package app.passport

import java.security.cert.Certificate
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate

// Matches only self-issued certificates (issuer equals subject)
class CertificateIssuerSelector : X509CertSelector() {
    override fun match(cert: Certificate): Boolean {
        if (cert !is X509Certificate) {
            return false
        }
        val issuer = cert.issuerX500Principal
        val subject = cert.subjectX500Principal
        if ((issuer == null && subject == null) || subject == issuer) {
            return true
        }
        return false
    }

    override fun clone(): Any {
        return this
    }
}
