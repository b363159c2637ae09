/*
 * Initialization state: not yet run, accepted, or failed (refused or blank key).
 */
package rentabex.verify.sdk.model

enum class SDKStatus {
    NOT_INITIALIZED,
    INITIALIZED,
    FAILED
}
