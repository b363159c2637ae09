package rentabex.verify.sdk.model

/**
 * documentType is 1 for an ID card and 2 for a passport; livenessCheck is 1 when liveness was checked.
 */
data class DocumentVerification(
    val metaData: MetaDataModel,
    val documentType: Int,
    val mainData: MainData,
    val artifacts: Artifacts,
    val livenessCheck: Int
)
