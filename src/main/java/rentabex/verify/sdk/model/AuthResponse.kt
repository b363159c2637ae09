/*
 * Models the authentication reply: an optional message and optional data carrying the feature
 * switches the SDK runs with.
 */
package rentabex.verify.sdk.model

/**
 * The backend's answer to an authentication request.
 */
data class AuthResponse(val message: String? = null, val data: AuthData? = null) {
    data class AuthData(val sdkConfig: SdkConfig? = null)

    /**
     * Each switch defaults to false and the retry limit to null when they are left out at
     * construction.
     */
    data class SdkConfig(
        val isNfcScanningEnabled: Boolean = false,
        val isFaceMatchingEnabled: Boolean = false,
        val isOcrEnabled: Boolean = false,
        val isMrzEnabled: Boolean = false,
        val showInstructions: Boolean = false,
        val isNfcSkippable: Boolean = false,
        val nfcMaximumRetries: Int? = null
    )
}
