/*
 * Holds the SDK key, secret and optional ExtraData for authentication.
 */
package request

import rentabex.verify.sdk.model.ExtraData

data class AuthRequest(val sdkKey: String, val sdkSecret: String, val extraData: ExtraData?)
