/*
 * Nullable holders for DG12's optional values, all null until set. ProgressCallback copies
 * issuingAuthority and dateOfIssue into IssueInfo.
 */
package rentabex.verify.sdk.model

import android.graphics.Bitmap

/**
 * The chip's DG12 values.
 */
class AdditionalDocumentDetails {
    var dateAndTimeOfPersonalization: String? = null
    var dateOfIssue: String? = null
    var endorsementsAndObservations: String? = null
    var imageOfFront: Bitmap? = null
    var imageOfRear: Bitmap? = null
    var issuingAuthority: String? = null
    var namesOfOtherPersons: List<String>? = null
    var personalizationSystemSerialNumber: String? = null
    var taxOrExitRequirements: String? = null
}
