/**
 * STAND-IN for a device: the NFC chip of a passport or ID card, for tests under Robolectric, where
 * ChipIsoDep hands it what IsoDep.transceive sends. It answers as an ICAO 9303 eMRTD with Basic
 * Access Control and 3DES secure messaging, serving LDS files that JMRTD builds from the run's input:
 * DG1 from an MRZ, a JPEG face in DG2, DG11 and an ID card's records (DG13, JSON) when given, and a
 * SOD signed by a stand-in document signer under its own CSCA.
 */
package stubs

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import net.sf.scuba.data.Gender
import net.sf.scuba.tlv.TLVUtil
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jmrtd.PassportService
import org.jmrtd.Util
import org.jmrtd.lds.DataGroup
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

class ChipStandIn(mrzInfo: MRZInfo, faceJpeg: ByteArray, dg11: DG11File? = null, idCardRecords: JSONObject? = null) {
    val cscaCertificate: X509Certificate
    /** The files by FID. */
    private val files = mutableMapOf<Short, ByteArray>()
    private val bacEnc: SecretKey
    private val bacMac: SecretKey
    private val random = SecureRandom()
    private var challenge: ByteArray? = null
    private var session: Session? = null

    private class Session(val enc: SecretKey, val mac: SecretKey, val ssc: ByteArray) {
        var selected: ByteArray? = null
    }

    init {
        val groups = listOfNotNull(DG1File(mrzInfo), faceGroup(faceJpeg), dg11)
            .associate { LDSFileUtil.lookupDataGroupNumberByTag(it.tag) to it.encoded }.toMutableMap()
        idCardRecords?.let { groups[13] = TLVUtil.wrapDO(0x6D, it.toString().toByteArray()) }
        val csca = rsaKeys()
        val signer = rsaKeys()
        cscaCertificate = certificate("CN=Stand-in CSCA,C=UT", csca, csca, ca = true)
        val sha256 = MessageDigest.getInstance("SHA-256")
        val sod = SODFile("SHA-256", "SHA256withRSA", groups.mapValues { sha256.digest(it.value) }, signer.private,
            certificate("CN=Stand-in Document Signer,C=UT", signer, csca, ca = false))
        files[PassportService.EF_COM] = COMFile("1.7", "4.0.0", groups.keys.sorted().map { LDSFileUtil.lookupTagByDataGroupNumber(it) }.toIntArray()).encoded
        files[PassportService.EF_SOD] = sod.encoded
        groups.forEach { (number, bytes) -> files[LDSFileUtil.lookupFIDByDataGroupNumber(number)] = bytes }
        // BAC keys from the key seed: SHA-1 of number, birth and expiry with their check digits
        val number = mrzInfo.documentNumber.padEnd(9, '<')
        val keyData = listOf(number, mrzInfo.dateOfBirth, mrzInfo.dateOfExpiry).joinToString("") { it + MRZInfo.checkDigit(it) }
        val seed = MessageDigest.getInstance("SHA-1").digest(keyData.toByteArray()).copyOf(16)
        bacEnc = Util.deriveKey(seed, Util.ENC_MODE)
        bacMac = Util.deriveKey(seed, Util.MAC_MODE)
    }

    /** Puts the file's bytes in place of its data group's, leaving the SOD as it was signed. */
    fun replaceAfterSigning(file: DataGroup) {
        files[LDSFileUtil.lookupFIDByTag(file.tag)] = file.encoded
    }

    fun transceive(apdu: ByteArray): ByteArray {
        val data = if (apdu.size > 5) apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF)) else ByteArray(0)
        val current = session
        return when {
            apdu[0] == 0x0C.toByte() -> if (current == null) sw(0x6982) else secureMessaging(current, apdu, data)
            apdu[1] == 0xA4.toByte() && data.contentEquals(APPLET) -> sw(0x9000).also { session = null }
            apdu[1] == 0x84.toByte() -> bytes(8).also { challenge = it } + sw(0x9000)
            apdu[1] == 0x82.toByte() -> externalAuthenticate(data)
            else -> sw(0x6982)
        }
    }

    /** BAC's mutual authentication: checks E.IFD and its MAC against the challenge, answers E.IC and its MAC. */
    private fun externalAuthenticate(data: ByteArray): ByteArray {
        val rndIc = challenge
        challenge = null
        session = null
        if (rndIc == null || data.size != 40) return sw(0x6300)
        val eIfd = data.copyOf(32)
        if (!mac(bacMac, eIfd).contentEquals(data.copyOfRange(32, 40))) return sw(0x6300)
        val s = des3(Cipher.DECRYPT_MODE, bacEnc, eIfd)
        if (!s.copyOfRange(8, 16).contentEquals(rndIc)) return sw(0x6300)
        val rndIfd = s.copyOf(8)
        val kIc = bytes(16)
        val seed = ByteArray(16) { (s[16 + it].toInt() xor kIc[it].toInt()).toByte() }
        session = Session(Util.deriveKey(seed, Util.ENC_MODE), Util.deriveKey(seed, Util.MAC_MODE), rndIc.copyOfRange(4, 8) + rndIfd.copyOfRange(4, 8))
        val eIc = des3(Cipher.ENCRYPT_MODE, bacEnc, rndIc + rndIfd + kIc)
        return eIc + mac(bacMac, eIc) + sw(0x9000)
    }

    /** SELECT FILE and READ BINARY, with DO87 (encrypted data), DO97 (Le) and DO8E (MAC); a wrong MAC ends the session. */
    private fun secureMessaging(s: Session, apdu: ByteArray, data: ByteArray): ByteArray {
        val objects = mutableMapOf<Int, ByteArray>()
        var i = 0
        while (i + 1 < data.size) {
            val end = i + 2 + (data[i + 1].toInt() and 0xFF)
            objects[data[i].toInt() and 0xFF] = data.copyOfRange(i, end)
            i = end
        }
        increment(s.ssc)
        val macInput = s.ssc + pad(apdu.copyOf(4)) + (objects[0x87] ?: ByteArray(0)) + (objects[0x97] ?: ByteArray(0))
        if (!mac(s.mac, macInput).contentEquals(objects[0x8E]?.copyOfRange(2, 10))) return sw(0x6988).also { session = null }
        return when (apdu[1]) {
            0xA4.toByte() -> {
                val fid = unpad(des3(Cipher.DECRYPT_MODE, s.enc, objects.getValue(0x87).copyOfRange(3, objects.getValue(0x87).size)))
                val file = files[((fid[0].toInt() and 0xFF) shl 8 or (fid[1].toInt() and 0xFF)).toShort()]
                s.selected = file
                answer(s, ByteArray(0), if (file == null) 0x6A82 else 0x9000)
            }
            0xB0.toByte() -> {
                val file = s.selected ?: return answer(s, ByteArray(0), 0x6986)
                val offset = (apdu[2].toInt() and 0xFF) shl 8 or (apdu[3].toInt() and 0xFF)
                val length = (objects.getValue(0x97)[2].toInt() and 0xFF).let { if (it == 0) 256 else it }
                // An offset past the last byte gives empty data with 9000 here; ISO 7816-4 has the
                // card refuse an offset outside the file with 6B00.
                answer(s, file.copyOfRange(minOf(offset, file.size), minOf(offset + length, file.size)), 0x9000)
            }
            else -> answer(s, ByteArray(0), 0x6D00)
        }
    }

    private fun answer(s: Session, data: ByteArray, status: Int): ByteArray {
        increment(s.ssc)
        val do87 = if (data.isEmpty()) ByteArray(0) else TLVUtil.wrapDO(0x87, byteArrayOf(1) + des3(Cipher.ENCRYPT_MODE, s.enc, pad(data)))
        val do99 = byteArrayOf(0x99.toByte(), 2) + sw(status)
        return do87 + do99 + byteArrayOf(0x8E.toByte(), 8) + mac(s.mac, s.ssc + do87 + do99) + sw(status)
    }

    private fun bytes(count: Int) = ByteArray(count).also { random.nextBytes(it) }

    companion object {
        private val APPLET = byteArrayOf(0xA0.toByte(), 0, 0, 2, 0x47, 0x10, 1)

        private fun sw(status: Int) = byteArrayOf((status shr 8).toByte(), status.toByte())

        private fun faceGroup(jpeg: ByteArray): DG2File {
            val image = ImageIO.read(ByteArrayInputStream(jpeg))
            val face = FaceImageInfo(
                Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED,
                FaceImageInfo.EXPRESSION_UNSPECIFIED.toInt(), intArrayOf(0, 0, 0), intArrayOf(0, 0, 0),
                FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, arrayOf(), image.width, image.height,
                ByteArrayInputStream(jpeg), jpeg.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG
            )
            return DG2File.createISO19794DG2File(listOf(FaceInfo(listOf(face))))
        }

        private fun rsaKeys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()

        private fun certificate(subject: String, keys: KeyPair, issuer: KeyPair, ca: Boolean): X509Certificate {
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(
                X500Name(if (ca) subject else "CN=Stand-in CSCA,C=UT"), BigInteger.valueOf(now + if (ca) 0 else 1), Date(now - 86_400_000),
                Date(now + 3_650L * 86_400_000), X500Name(subject), keys.public
            ).addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
            return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(issuer.private)))
        }

        /** ISO 9797-1 padding method 2. */
        private fun pad(data: ByteArray) = data + 0x80.toByte() + ByteArray(7 - data.size % 8)

        private fun unpad(data: ByteArray) = data.copyOf(data.indexOfLast { it == 0x80.toByte() })

        private fun increment(counter: ByteArray) {
            for (i in counter.indices.reversed()) if (++counter[i] != 0.toByte()) return
        }

        private fun des3(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
            Cipher.getInstance("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

        /** ISO 9797-1 MAC algorithm 3 (retail MAC) over the padded data. */
        private fun mac(key: SecretKey, data: ByteArray): ByteArray {
            val ka = SecretKeySpec(key.encoded, 0, 8, "DES")
            val kb = SecretKeySpec(key.encoded, 8, 8, "DES")
            val chained = Cipher.getInstance("DES/CBC/NoPadding").apply { init(Cipher.ENCRYPT_MODE, ka, IvParameterSpec(ByteArray(8))) }.doFinal(pad(data))
            val des = Cipher.getInstance("DES/ECB/NoPadding")
            val middle = des.apply { init(Cipher.DECRYPT_MODE, kb) }.doFinal(chained.copyOfRange(chained.size - 8, chained.size))
            return des.apply { init(Cipher.ENCRYPT_MODE, ka) }.doFinal(middle)
        }
    }
}

/**
 * Robolectric's IsoDep, wired to the chip: what IsoDep.transceive sends goes to [chip]. Tests use
 * it with @Config(shadows = [ChipIsoDep::class]) and a tag from [tag].
 */
@Implements(IsoDep::class)
class ChipIsoDep : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = chip!!.transceive(data)

    companion object {
        var chip: ChipStandIn? = null

        /** A tag offering ISO-DEP (technology 3), so that IsoDep.get(tag) returns an IsoDep. */
        fun tag(): Tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0L)
    }
}
