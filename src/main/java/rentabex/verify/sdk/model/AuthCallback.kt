/*
 * Single-method callback reporting whether initialization succeeded, with an optional message.
 */
package rentabex.verify.sdk.model

fun interface AuthCallback {
    fun initializeResponse(success: Boolean, message: String?)
}
