/*
 * Groups one verification's scan, chip and liveness results together.
 */
package rentabex.verify.sdk.model

data class MainData(val scan: Scan, val nfc: NFC, val liveness: Liveness)
