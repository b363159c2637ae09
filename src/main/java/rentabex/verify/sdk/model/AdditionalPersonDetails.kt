/*
 * Holders for DG11's optional values. ProgressCallback passes the whole object on, or an empty one
 * when no passport was read.
 */
package rentabex.verify.sdk.model

/**
 * The chip's DG11 values.
 */
class AdditionalPersonDetails {
    var custodyInformation: String? = null
    var fullDateOfBirth: String? = null
    var nameOfHolder: String? = null
    var otherNames: List<String>? = null
    var otherValidTDNumbers: List<String>? = null
    var permanentAddress: List<String>? = null
    var personalNumber: String? = null
    var personalSummary: String? = null
    var placeOfBirth: List<String>? = null
    var profession: String? = null
    var proofOfCitizenship: ByteArray? = null
    /**
     * Starts at 0, unlike the other fields, which start as null.
     */
    var tag: Int = 0
    var tagPresenceList: List<Int>? = null
    var telephone: String? = null
    var title: String? = null
}
