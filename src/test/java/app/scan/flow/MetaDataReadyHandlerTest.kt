/*
 * Checks how MetaDataReadyHandler builds a DocumentVerification from a chip-read ID card held in
 * ScanSession. idCardRead enables NFC in SdkState and fills the session with three MRZ lines, scan
 * fields and raw JSON strings whose native texts are written as backslash-u escapes. build runs
 * the handler for document type 1 and captures what it delivers. One case checks decoding, date
 * formatting and copied values; the other shows that a missing native field empties the whole NFC
 * part while the scan and metadata stay.
 */
package app.scan.flow

import app.passport.KoinHolder
import app.passport.ScanSession
import app.passport.SdkState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdk.model.NFC
import support.SdkTest

class MetaDataReadyHandlerTest : SdkTest() {
    /**
     * Literal backslash escapes, as the raw chip JSON carries them, so the handler has to decode
     * them.
     */
    private val muscat = "\\u0645\\u0633\\u0642\\u0637"

    /** An ID card read by its chip, whose native texts come as \u escapes. */
    private fun idCardRead(personName: JSONObject) {
        SdkState.nfcEnabled = true
        ScanSession.getInstance().apply {
            mrzLine1 = "I<OMN1234567897<<<<<<<<<<<<<<<"
            mrzLine2 = "9001011M3001019OMN<<<<<<<<<<<2"
            mrzLine3 = "SMITH<<JOHN<<<<<<<<<<<<<<<<<<<"
            documentNumber = "123456789"
            lastName = "SMITH"
            gender = "M"
            documentDetailsRaw = JSONObject().put("idNumber", "123456789").put("placeOfIssueEnglish", "Muscat")
                .put("placeOfIssueNative", muscat).put("issueDate", "200101").put("dateOfExpiry", "300101").toString()
            personNameRaw = personName.toString()
            personDetailsRaw = JSONObject().put("nationalityEnglish", "Omani").put("nationalityNative", "\\u0639\\u0645\\u0627\\u0646\\u064a")
                .put("genderEnglish", "Male").put("genderNative", "\\u0630\\u0643\\u0631").put("placeOfBirthNative", muscat)
                .put("countryNative", "\\u0639\\u0645\\u0627\\u0646").put("dateOfBirth", "900101").toString()
            // Present but empty, so these sections add no fields.
            additionalDataRaw = "{}"
            issuingInfoRaw = "{}"
            optionalFieldsRaw = JSONObject().put("mobileNumber", "+96890000000").toString()
        }
    }

    private fun build(): DocumentVerification {
        var verification: DocumentVerification? = null
        // 1 is the ID-card document type; the result arrives through the last lambda and is
        // captured into verification.
        MetaDataReadyHandler(KoinHolder.koin.get(), 1, true) { verification = it }
            .invoke(MetaDataModel("127.0.0.1", null, "robolectric", 1.0, 2.0))
        // Fails the test if the handler did not call back before invoke returned.
        return verification!!
    }

    @Test
    fun anIdCardsEscapedNativeTextsAreDecoded() {
        idCardRead(JSONObject().put("fullNameEnglish", "JOHN SMITH").put("fullNameNative", "\\u062c\\u0648\\u0646"))
        val verification = build()
        val nfc = verification.mainData.nfc
        assertEquals(listOf("جون", "مسقط", "عماني", "ذكر", "عمان"), listOf(nfc.fullNameNative, nfc.placeOfIssueNative, nfc.nationalityNative, nfc.genderNative, nfc.country))
        // Dates arrive as yyMMdd and leave as yyyy-MM-dd: 300101 becomes 2030-01-01 and 900101
        // becomes 1990-01-01.
        assertEquals(listOf("JOHN SMITH", "123456789", "2030-01-01", "1990-01-01", "+96890000000"), listOf(nfc.fullNameEnglish, nfc.idNumber, nfc.dateOfExpiry, nfc.dateOfBirth, nfc.mobileNumber))
        // The three session MRZ lines are joined into one multi-line string.
        assertEquals(3, verification.mainData.scan.mrz.lines().size)
        assertEquals(1, verification.livenessCheck)
    }

    @Test
    fun aMissingNativeFieldLeavesTheNfcPartEmptyAndTheRestIntact() {
        idCardRead(JSONObject().put("fullNameEnglish", "JOHN SMITH"))
        val verification = build()
        // Without fullNameNative the whole NFC object is the all-default NFC(), not just that one
        // field.
        assertEquals(NFC(), verification.mainData.nfc)
        // Scan's gender reads Male although the session holds M, so it is not copied from the
        // session as-is.
        assertEquals(listOf("SMITH", "123456789", "Male"), verification.mainData.scan.let { listOf(it.lastName, it.documentNumber, it.gender) })
        assertEquals("127.0.0.1", verification.metaData.ipAddress)
    }
}
