/*
 * Drives the camera screen under Robolectric. capture() opens it for an E-Passport, checks that it
 * asks for an ACTION_IMAGE_CAPTURE result, answers with a bitmap or a cancellation, and returns
 * the next activity the screen starts. The two tests check which screen follows, with NFC enabled
 * and without it, and what reaches ScanSession and the backend that startBackend() runs.
 */
package rentabex.verify.sdk.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import app.passport.ArtifactType
import app.passport.KoinHolder
import app.passport.ScanSession
import app.scan.flow.ScanDocumentViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import support.SdkTest

class CameraXLiveActivityTest : SdkTest() {
    /** Opens the camera screen and answers its picture request as the camera app would. */
    private fun capture(nfc: Boolean, photo: Bitmap?): Intent {
        initialized(nfc = nfc, ocr = true)
        // Robolectric builds the activity and runs it through setup, so the picture request is
        // recorded before the next line reads it.
        val screen = Robolectric.buildActivity(CameraXLiveActivity::class.java, Intent().putExtra("doc_key", "E-Passport")).setup().get()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The camera app returns its thumbnail in the "data" extra; with no photo, RESULT_CANCELED
        // is sent with no intent at all.
        val answer = photo?.let { Intent().putExtra("data", it) }
        shadowOf(screen).receiveResult(request.intent, if (photo != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, answer)
        return shadowOf(screen).nextStartedActivity
    }

    @Test
    fun thePhotoIsUploadedAsTheFrontAndTheChipScreenOpens() {
        val backend = startBackend()
        val next = capture(nfc = true, photo = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888))
        assertEquals(NfcActivity::class.java.name, next.component!!.className)
        assertEquals("E-Passport", next.getStringExtra("doc_key"))
        assertEquals(0, KoinHolder.koin.get<ScanDocumentViewModel>().scanState.value)

        // The upload happens in the background, so the main looper runs until the session records
        // an artifact. The key stored for FRONT must be the one the backend issued, and the only
        // upload it received.
        idleUntil { ScanSession.getInstance().artifactPaths.isNotEmpty() }
        val key = ScanSession.getInstance().artifactPaths.getValue(ArtifactType.FRONT)
        assertEquals(setOf(key), backend.uploads.keys)
        assertTrue(backend.uploads.getValue(key).isNotEmpty())
    }

    @Test
    fun aCancelledPhotoStoresNothingAndWithoutNfcLivenessOpens() {
        val backend = startBackend()
        val next = capture(nfc = false, photo = null)
        assertEquals(SkipNfcLiveNessActivity::class.java.name, next.component!!.className)
        assertEquals("E-Passport", ScanSession.getInstance().documentType)
        // The sleep gives any background upload time to reach the backend. idleUntil { true } then
        // runs the main looper once before the emptiness checks.
        Thread.sleep(200)
        idleUntil { true }
        assertTrue(ScanSession.getInstance().artifactPaths.isEmpty())
        assertTrue(backend.uploads.isEmpty())
    }
}
