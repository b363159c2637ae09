package rentabex.verify.sdk.model

/**
 * A verification as the backend stored it, under its id.
 */
data class VerificationResultData(val id: String = "", val verification: DocumentVerification? = null)
