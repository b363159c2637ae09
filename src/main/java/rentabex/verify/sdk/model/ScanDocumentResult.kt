/*
 * Result type handed to verify and getVerificationResult callbacks; callers cast to the case they
 * expect.
 */
package rentabex.verify.sdk.model

/**
 * What the backend answers: a submitted verification, a fetched one, or an uploaded file's key.
 */
abstract class ScanDocumentResult {
    /**
     * On success data is the new verification's id; on an early failure it is empty.
     */
    data class ScanDocumentResponse(val result: Boolean, val message: String, val data: String) : ScanDocumentResult()

    /**
     * data is null when the fetch fails.
     */
    data class GetScanResultResponse(val result: Boolean, val message: String, val data: VerificationResultData?) : ScanDocumentResult()

    data class FileKeyResult(val fileKey: String, val artifactType: String) : ScanDocumentResult()
}
