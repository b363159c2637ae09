/*
 * Document kinds that verify accepts, each with a human-readable display name.
 */
package rentabex.verify.sdk.model

enum class DocumentType(val displayName: String) {
    OMAN_ID("Oman ID"),
    IDCardOnly("ID Card"),
    PassportOnly("Passport")
}
