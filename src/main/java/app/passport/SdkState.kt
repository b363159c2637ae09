package app.passport

import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.ExtraData
import rentabex.verify.sdk.model.SDKStatus

/**
 * Process-wide settings held in plain vars with no synchronization.
 */
object SdkState {
    var nfcEnabled = false
    var faceEnabled = false
    var ocrEnabled = false
    var debugEnabled = false
    var logEnabled = false
    var verboseLogging: Boolean? = false
    var timeoutSeconds: Int? = null
    var sdkKey: String? = null
    var status = SDKStatus.NOT_INITIALIZED
    var extraData: ExtraData? = null
    var documentType = DocumentType.OMAN_ID

    /**
     * Sets status to INITIALIZED; sdkKey and documentType keep their current values.
     */
    fun configure(
        nfc: Boolean,
        face: Boolean,
        ocr: Boolean,
        debug: Boolean,
        log: Boolean,
        verboseLogging: Boolean,
        timeoutSeconds: Int,
        extraData: ExtraData?
    ) {
        nfcEnabled = nfc
        faceEnabled = face
        ocrEnabled = ocr
        debugEnabled = debug
        logEnabled = log
        this.verboseLogging = verboseLogging
        this.timeoutSeconds = timeoutSeconds
        status = SDKStatus.INITIALIZED
        this.extraData = extraData
    }
}
