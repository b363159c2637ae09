/*
 * Holds process-wide SDK settings as mutable fields of a single object. configure overwrites the
 * feature flags, the instruction flag, the NFC retry settings and the extra data, and marks the
 * status INITIALIZED. sdkKey and documentType are left untouched by it and default to null and
 * OMAN_ID.
 */
package app.passport

import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.ExtraData
import rentabex.verify.sdk.model.SDKStatus

object SdkState {
    var nfcEnabled = false
    var faceEnabled = false
    var ocrEnabled = false
    var mrzEnabled = false
    var showInstructions = false
    var nfcSkippable: Boolean? = false
    var nfcMaxRetries: Int? = null
    var sdkKey: String? = null
    var status = SDKStatus.NOT_INITIALIZED
    var extraData: ExtraData? = null
    var documentType = DocumentType.OMAN_ID

    fun configure(
        nfc: Boolean,
        face: Boolean,
        ocr: Boolean,
        mrz: Boolean,
        showInstructions: Boolean,
        nfcSkippable: Boolean,
        nfcMaxRetries: Int,
        extraData: ExtraData?
    ) {
        nfcEnabled = nfc
        faceEnabled = face
        ocrEnabled = ocr
        mrzEnabled = mrz
        this.showInstructions = showInstructions
        this.nfcSkippable = nfcSkippable
        this.nfcMaxRetries = nfcMaxRetries
        status = SDKStatus.INITIALIZED
        this.extraData = extraData
    }
}
