/*
 * Reads one chip completely inside its constructor, in a fixed order, and keeps each data group's
 * raw bytes. Later calls parse those bytes on demand or run passive authentication over them.
 * Results collect in FeatureStatus, for what the chip offers, and VerificationStatus, for what
 * each check found. Until verifySecurity runs, hashes, signature and chain stay NOT_CHECKED.
 */
package app.passport

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import net.sf.scuba.tlv.TLVInputStream
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG3File
import org.jmrtd.lds.icao.DG5File
import org.jmrtd.lds.icao.DG7File
import org.jmrtd.lds.icao.MRZInfo
import org.json.JSONObject

/**
 * One session with an eMRTD chip over an open PassportService: selects the applet, does BAC with the
 * MRZ's key, then reads EF.COM, the SOD and every data group that EF.COM lists. A refused BAC or a
 * failed read throws. The MRZ lines (DG1) and an ID card's records (DG13) go into the ScanSession.
 */
class PassportSession(
    private val service: PassportService,
    private val trustStore: CryptoConfig,
    mrzInfo: MRZInfo,
    private val maxBlockSize: Int
) {
    private val featureStatus = FeatureStatus()
    private val verificationStatus = VerificationStatus()
    /**
     * Assigned only after BAC has succeeded. Any failure before that throws out of the
     * constructor, so no instance exists without an SOD.
     */
    private val sodFile: SODFile
    /**
     * The bytes of each data group read, by number, as verifySecurity hashes them.
     */
    private val dataGroups = mutableMapOf<Int, ByteArray>()

    init {
        service.sendSelectApplet(false)
        try {
            // The key is built from the MRZ's document number, date of birth and date of expiry. A
            // refusal is recorded as FAILED before the exception is rethrown.
            service.doBAC(BACKey(mrzInfo.documentNumber, mrzInfo.dateOfBirth, mrzInfo.dateOfExpiry))
        } catch (e: Exception) {
            verificationStatus.bac = Verdict.FAILED
            throw e
        }
        verificationStatus.bac = Verdict.SUCCEEDED
        featureStatus.bac = true
        // EF.COM is read first because its tag list decides which data groups are fetched.
        val comFile = LDSFileUtil.getCOMFile(ByteArrayInputStream(read(PassportService.EF_COM)))
        sodFile = LDSFileUtil.getSODFile(ByteArrayInputStream(read(PassportService.EF_SOD)))
        // Each tag gives both the group number used as the map key and the file to read. A failed
        // read of any listed group aborts the constructor.
        for (tag in comFile.tagList) {
            dataGroups[LDSFileUtil.lookupDataGroupNumberByTag(tag)] = read(LDSFileUtil.lookupFIDByTag(tag))
        }
        // This only records whether DG14 and DG15 were read; neither protocol is run here.
        featureStatus.chipAuthentication = 14 in dataGroups
        featureStatus.activeAuthentication = 15 in dataGroups
        keepMrzAndRecords()
    }

    private fun read(fid: Short): ByteArray = service.getInputStream(fid, maxBlockSize).use { it.readBytes() }

    /**
     * Builds a fresh stream on each call, so a group can be parsed any number of times. It is null
     * for a group that EF.COM did not list, and every getter below returns null in that case.
     */
    private fun stream(number: Int) = dataGroups[number]?.let { ByteArrayInputStream(it) }

    private fun keepMrzAndRecords() {
        val session = ScanSession.getInstance()
        // MRZInfo's string form puts each MRZ line on its own line. A passport yields two lines,
        // which leaves mrzLine3 null; a three-line ID card fills all three. Blank entries are
        // dropped.
        val lines = getDg1File()?.mrzInfo?.toString()?.lines()?.filter { it.isNotBlank() }.orEmpty()
        session.mrzLine1 = lines.getOrNull(0)
        session.mrzLine2 = lines.getOrNull(1)
        session.mrzLine3 = lines.getOrNull(2)
        // DG13 (national use) of an ID card holds its six records as one JSON object.
        val records = stream(13)?.let { JSONObject(String(TLVInputStream(it).apply { readTag(); readLength() }.readValue())) } ?: return
        // optJSONObject gives null for an absent record, which ChipRecord later parses as an empty
        // one.
        session.documentDetailsRaw = records.optJSONObject("documentDetails")?.toString()
        session.personNameRaw = records.optJSONObject("personName")?.toString()
        session.personDetailsRaw = records.optJSONObject("personDetails")?.toString()
        session.additionalDataRaw = records.optJSONObject("additionalData")?.toString()
        session.issuingInfoRaw = records.optJSONObject("issuingInfo")?.toString()
        session.optionalFieldsRaw = records.optJSONObject("optionalFields")?.toString()
    }

    fun getFeatureStatus() = featureStatus

    fun getVerificationStatus() = verificationStatus

    fun getSodFile() = sodFile

    fun getDg1File() = stream(1)?.let { DG1File(it) }

    fun getDg2File() = stream(2)?.let { DG2File(it) }

    fun getDg3File() = stream(3)?.let { DG3File(it) }

    fun getDg5File() = stream(5)?.let { DG5File(it) }

    fun getDg7File() = stream(7)?.let { DG7File(it) }

    fun getDg11File() = stream(11)?.let { DG11File(it) }

    fun getDg12File() = stream(12)?.let { DG12File(it) }

    fun getDg14File() = stream(14)?.let { DG14File(it) }

    fun getDg15File() = stream(15)?.let { DG15File(it) }

    fun getRsaPublicKey() = getDg15File()?.publicKey as? RSAPublicKey

    fun getEcdsaPublicKey() = getDg15File()?.publicKey as? ECPublicKey

    /**
     * Passive authentication: each data group read against its hash in the SOD, the SOD's
     * signature against the document signer's key, and the signer's chain against the trust
     * anchors. Each outcome is recorded in the verification status; none throws.
     */
    fun verifySecurity() {
        // The SOD names the hash algorithm. One MessageDigest serves every group, because digest()
        // resets it after each use.
        val digest = MessageDigest.getInstance(sodFile.digestAlgorithm)
        // Only groups that are both read and hashed in the SOD are compared. A group missing on
        // either side is not marked failed. The list is sorted, so mismatches in 11 and 2 give [2,
        // 11].
        verificationStatus.failedDataGroups = sodFile.dataGroupHashes
            .filter { (number, hash) -> dataGroups[number]?.let { !digest.digest(it).contentEquals(hash) } ?: false }
            .keys.sorted()
        verificationStatus.hashes = if (verificationStatus.failedDataGroups.isEmpty()) Verdict.SUCCEEDED else Verdict.FAILED

        val signer = sodFile.docSigningCertificate
        verificationStatus.signature = try {
            // The SOD's encoding wraps the CMS SignedData in an outer tag. Reading that tag and
            // its length leaves the stream at the SignedData itself.
            val content = TLVInputStream(ByteArrayInputStream(sodFile.encoded)).apply { readTag(); readLength() }
            val signerInfo = CMSSignedData(content).signerInfos.signers.first()
            if (signerInfo.verify(JcaSimpleSignerInfoVerifierBuilder().build(signer))) Verdict.SUCCEEDED else Verdict.FAILED
        } catch (e: Exception) {
            Verdict.FAILED
        }

        verificationStatus.chain = try {
            // The CSCAs: the configured anchors, and the self-issued certificates among the others.
            val anchors = trustStore.trustedKeys.filterIsInstance<TrustAnchor>().toSet() +
                trustStore.certificates.filterIsInstance<X509Certificate>()
                    .filter { CertificateIssuerSelector().match(it) }.map { TrustAnchor(it, null) }
            val parameters = PKIXBuilderParameters(anchors, X509CertSelector().apply { certificate = signer })
            // Revocation is checked only when CRLs are configured. With checking on and no CRL,
            // every path would be rejected for lack of revocation data.
            parameters.isRevocationEnabled = trustStore.crls.isNotEmpty()
            // The signer goes into the store together with every configured certificate and CRL,
            // so the builder can find any intermediates up to an anchor.
            parameters.addCertStore(CertStore.getInstance("Collection", CollectionCertStoreParameters(listOf(signer) + trustStore.certificates + trustStore.crls)))
            CertPathBuilder.getInstance("PKIX").build(parameters)
            Verdict.SUCCEEDED
        } catch (e: java.security.InvalidAlgorithmParameterException) {
            verificationStatus.chainReason = "No CSCA certificate to verify the document signer against"
            Verdict.UNKNOWN
        } catch (e: Exception) {
            // Any other failure, including finding no path to an anchor, keeps the exception's
            // message, which may be null.
            verificationStatus.chainReason = e.message
            Verdict.FAILED
        }
    }

    companion object {
        const val MAX_TRANSCEIVE_LENGTH_FOR_PACE = PassportService.NORMAL_MAX_TRANCEIVE_LENGTH
        const val MAX_TRANSCEIVE_LENGTH_FOR_SECURE_MESSAGING = PassportService.NORMAL_MAX_TRANCEIVE_LENGTH
        const val MAX_BLOCK_SIZE = PassportService.DEFAULT_MAX_BLOCKSIZE
    }
}
