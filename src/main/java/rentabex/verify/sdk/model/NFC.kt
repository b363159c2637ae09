package rentabex.verify.sdk.model

/**
 * The chip's data; the native fields hold the text in the document's own script.
 */
data class NFC(
    val fullNameEnglish: String = "",
    val nationalityEnglish: String = "",
    val genderEnglish: String = "",
    val genderNative: String = "",
    val mobileNumber: String = "",
    val issuingOffice: String = "",
    val nationalityNative: String = "",
    val placeOfIssueNative: String = "",
    val idNumber: String = "",
    val placeOfIssueEnglish: String = "",
    val dateOfExpiry: String = "",
    val issuingDistrict: String = "",
    val issueDate: String = "",
    val fullNameNative: String = "",
    val occupation: String = "",
    val placeOfBirth: String = "",
    val country: String = "",
    val address: String = "",
    val motherName: String = "",
    val dateOfBirth: String = "",
    val expiryDate: String = ""
)
