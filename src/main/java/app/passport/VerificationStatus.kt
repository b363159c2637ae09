/*
 * State holders that PassportSession fills in: a Verdict for each chip check, plus flags for what
 * the chip supports.
 */
package app.passport

enum class Verdict {
    /**
     * Every check starts with this value and keeps it until PassportSession sets another.
     */
    NOT_CHECKED,
    SUCCEEDED,
    FAILED,
    /**
     * Used for a chain that could not be judged, as when no trust anchor is configured.
     */
    UNKNOWN
}

/**
 * The outcome of each check of a chip: access (BAC), the data-group hashes against the SOD, the
 * SOD's signature, and the document signer's chain up to a trusted CSCA.
 */
class VerificationStatus {
    var bac = Verdict.NOT_CHECKED
    var hashes = Verdict.NOT_CHECKED
    var signature = Verdict.NOT_CHECKED
    var chain = Verdict.NOT_CHECKED
    var failedDataGroups: List<Int> = emptyList()
    var chainReason: String? = null
}

/**
 * What the chip offers: BAC, Active Authentication (a DG15 key) and Chip Authentication (DG14).
 */
class FeatureStatus {
    var bac = false
    var activeAuthentication = false
    var chipAuthentication = false
}
