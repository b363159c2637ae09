/*
 * Plain mutable holder for MRZ fields read from the chip; every field stays null until something
 * sets it.
 */
package rentabex.verify.sdk.model

import net.sf.scuba.data.Gender

/**
 * The chip's DG1 (MRZ) values; dates are yyMMdd.
 */
class PersonDetails {
    var dateOfBirth: String? = null
    var dateOfExpiry: String? = null
    var documentCode: String? = null
    var documentNumber: String? = null
    var optionalData1: String? = null
    var optionalData2: String? = null
    var issuingState: String? = null
    var primaryIdentifier: String? = null
    var secondaryIdentifier: String? = null
    var nationality: String? = null
    /**
     * Uses the chip library's Gender enum, not text.
     */
    var gender: Gender? = null
}
