/*
 * Holds the three fields that identify a scanned document, with equality and hashing based on
 * exactly those three. The companion keeps a volatile cachedInstance that setInstance writes,
 * while getInstance asks SessionProvider for the session.
 */
package app.passport

import rentabex.verify.sdk.model.VerificationResultData

// The verification data is accepted but not stored
class ScanDocument(
    data: VerificationResultData?,
    var documentNo: String?,
    var dateOfBirth: String?,
    var expiryDate: String?
) {
    override fun toString(): String {
        return "ScanDocument(documentNo=$documentNo, dateOfBirth=$dateOfBirth, expiryDate=$expiryDate)"
    }

    override fun hashCode(): Int {
        var result = documentNo?.hashCode() ?: 0
        result = result * 31 + (dateOfBirth?.hashCode() ?: 0)
        result = result * 31 + (expiryDate?.hashCode() ?: 0)
        // The result gets one last multiply by 31; with all three fields null the hash is 0.
        return result * 31
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ScanDocument) {
            return false
        }
        return documentNo == other.documentNo &&
            dateOfBirth == other.dateOfBirth &&
            expiryDate == other.expiryDate
    }

    companion object {
        @Volatile
        @JvmField
        var cachedInstance: ScanDocument? = null
        private val sessionProvider = SessionProvider()

        fun getInstance(): ScanDocument = sessionProvider.getSession()

        fun setInstance(instance: ScanDocument?) {
            cachedInstance = instance
        }
    }
}
