package app.launcher

import app.passport.ScanSession
import rentabex.verify.sdk.model.ScanDocumentResult

/**
 * Stores the file key and artifact type of each [ScanDocumentResult.FileKeyResult]
 * in the current [ScanSession]; other results are ignored.
 */
object ScanResultForwarder : (ScanDocumentResult) -> Unit {
    override fun invoke(result: ScanDocumentResult) {
        when (result) {
            is ScanDocumentResult.FileKeyResult -> {
                // Runs once per result, so a scan yielding several file keys stores one artifact
                // each.
                ScanSession.getInstance().putArtifact(result.fileKey, result.artifactType)
            }
        }
    }
}
