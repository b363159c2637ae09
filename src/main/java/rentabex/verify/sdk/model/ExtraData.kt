package rentabex.verify.sdk.model

/**
 * Host-app values handed to initialize; kept in SdkState, not sent with the authentication request.
 */
data class ExtraData(val values: Map<String, String> = emptyMap())
