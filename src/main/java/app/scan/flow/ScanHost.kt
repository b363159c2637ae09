/*
 * Uploads captured images. Each call writes the bitmap to a temporary file on IO, posts it with
 * the SDK key, and hands the answer to ScanResultForwarder on the main thread. Failures are only
 * logged, so the returned Job always completes normally, and callers that join it go on either
 * way.
 */
package app.scan.flow

import android.content.ContextWrapper
import android.graphics.Bitmap
import app.launcher.ScanResultForwarder
import app.passport.ArtifactType
import app.passport.LoggerFactory
import app.passport.ScanSession
import app.passport.SdkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rentabex.verify.sdk.model.ScanDocumentResult

/**
 * The screen a captured image comes from, and where it goes: each image is uploaded to the backend
 * and its file key kept in the session.
 */
class ScanHost(@JvmField val context: ContextWrapper, @JvmField val viewModel: ScanDocumentViewModel) {
    private val logger = LoggerFactory.getLogger("ScanHost")

    /**
     * Not bound to the screen's lifecycle: the upload goes on when the next screen replaces it.
     */
    fun storeArtifact(bitmap: Bitmap, type: ArtifactType): Job = CoroutineScope(Dispatchers.Main).launch {
        try {
            val result = withContext(Dispatchers.IO) {
                val file = ScanSession.saveBitmapToTempFile(bitmap, context)
                // Before any key is stored, the header is sent empty.
                val headers = mapOf("sdk-key" to (SdkState.sdkKey ?: ""))
                // The type's code becomes the query, so FACE posts JPEG bytes to upload?type=face.
                ScanSession.callBackend("upload?type=${type.code()}", ScanDocumentResult.FileKeyResult::class.java, headers, file.readBytes(), "image/jpeg")
            }
            ScanResultForwarder(result)
        } catch (e: Exception) {
            logger.log("Upload of ${type.code()} failed: ${e.message}")
        }
    }
}
