/*
 * Liveness outcome: whether it passed, and its score kept as text.
 */
package rentabex.verify.sdk.model

data class Liveness(val status: Boolean = false, val score: String = "")
