package rentabex.verify.sdk.model

/**
 * The backend's file keys of the uploaded images; "" for one that was not uploaded.
 */
data class Artifacts(
    val face: String = "",
    val selfie: String = "",
    val back: String = "",
    val front: String = "",
    val nfc: String = "",
    val nfcImage: String = ""
)
