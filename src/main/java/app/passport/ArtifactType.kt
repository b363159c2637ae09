/*
 * Image kinds with their codes, for example NFC_IMAGE as "nfc_image" in ScanHost's upload query.
 */
package app.passport

/**
 * The images a verification carries; code() is the type the backend answers an upload with.
 */
enum class ArtifactType(private val value: String) {
    FACE("face"),
    SELFIE("selfie"),
    BACK("back"),
    FRONT("front"),
    NFC("nfc"),
    NFC_IMAGE("nfc_image");

    fun code(): String = value
}
