/*
 * Declares the calls a host app makes. The example host calls initialize, then verify, then
 * submitVerification, then getVerificationResult with the id that the verify callback delivered.
 */
package rentabex.verify.sdk

import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.ExtraData
import rentabex.verify.sdk.model.ScanDocumentResult

/**
 * The SDK's public API. The host app makes MyApp its Application, then calls initialize and verify.
 */
interface VerifySDKManager {
    /**
     * The example host waits after this until SdkState.status leaves NOT_INITIALIZED, and only
     * then calls verify.
     */
    fun initialize(sdkKey: String, sdkSecret: String, languageType: String, data: ExtraData?, callback: AuthCallback)

    fun verify(documentType: DocumentType, callback: (ScanDocumentResult) -> Unit)

    fun getVerificationResult(verificationId: String, callback: (ScanDocumentResult) -> Unit)

    fun submitVerification(verification: DocumentVerification)

    companion object {
        /**
         * The one VerifySDKManagerImpl of the Koin that MyApp started.
         */
        @JvmStatic
        fun getInstance(): VerifySDKManager = VerifySDKManagerImpl().getKoin().get()
    }
}
