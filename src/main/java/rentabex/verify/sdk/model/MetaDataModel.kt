/*
 * Device context sent with a verification; either IP address may be null.
 */
package rentabex.verify.sdk.model

data class MetaDataModel(
    val ipAddress: String?,
    val ipv6Address: String?,
    val deviceName: String,
    val latitude: Double,
    val longitude: Double
)
