package rentabex.verify.sdk.model

/**
 * The document as its MRZ and the session read it; dates are yyyy-MM-dd.
 */
data class Scan(
    val mrz: String = "",
    val lastName: String = "",
    val documentNumber: String = "",
    val expiryDate: String = "",
    val dateOfBirth: String = "",
    val fatherName: String = "",
    val motherName: String = "",
    val spouseName: String = "",
    val gender: String = ""
)
