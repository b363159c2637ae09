/*
 * Pairs a read's passport with any exception; ScanErrorHandler checks the exception first, and
 * toString reports it as PassportDTO.
 */
package app.passport

import rentabex.verify.sdk.model.Passport

data class PassportResult(
    val passport: Passport?,
    val cardServiceException: Exception?
) {
    override fun toString(): String {
        return "PassportDTO(passport=${this.passport}, cardServiceException=${this.cardServiceException})"
    }
}
