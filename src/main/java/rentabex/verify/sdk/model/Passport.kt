/*
 * Mutable holder that readPassport fills with what the chip yields: parsed MRZ details, images,
 * extra person and document details, the security object, DG14 and a public key, plus feature and
 * verification status.
 */
package rentabex.verify.sdk.model

import android.graphics.Bitmap
import app.passport.FeatureStatus
import app.passport.VerificationStatus
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG14File

/**
 * What readPassport got from the chip; a part the chip lacks stays null.
 */
class Passport {
    var featureStatus: FeatureStatus? = null
    var verificationStatus: VerificationStatus? = null
    /**
     * The chip's Document Security Object, which under ICAO 9303 carries the signed hashes of the
     * data groups.
     */
    var sodFile: SODFile? = null
    var personDetails: PersonDetails? = null
    var face: Bitmap? = null
    var portrait: Bitmap? = null
    var fingerprints: Bitmap? = null
    var signature: Bitmap? = null
    var additionalPersonDetails: AdditionalPersonDetails? = null
    var additionalDocumentDetails: AdditionalDocumentDetails? = null
    var rsaPublicKey: RSAPublicKey? = null
    var ecdsaPublicKey: ECPublicKey? = null
    var dg14File: DG14File? = null
}
