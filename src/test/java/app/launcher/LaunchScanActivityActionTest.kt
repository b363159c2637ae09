/*
 * Checks where LaunchScanActivityAction sends the user for each feature setting and document type.
 * The launch helper configures the SDK through SdkTest's initialized, seeds ScanSession with stale
 * values, invokes the action from a Robolectric activity, asserts the session was reset, and
 * returns the caller with its next started intent. The cases cover OCR opening the camera screen,
 * NFC opening the chip screen and neither opening the liveness screen, each with its doc_key
 * label.
 */
package app.launcher

import android.app.Activity
import android.content.Intent
import app.passport.ScanSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.ui.CameraXLiveActivity
import rentabex.verify.sdk.ui.NfcActivity
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity
import support.SdkTest

class LaunchScanActivityActionTest : SdkTest() {
    private fun launch(nfc: Boolean, ocr: Boolean, documentType: DocumentType): Pair<Activity, Intent> {
        initialized(nfc = nfc, ocr = ocr, documentType = documentType)
        // Stale values the action must clear: documentNumber to null and gender to empty;
        // documentType is checked in the passport case.
        ScanSession.getInstance().apply { documentNumber = "OLD"; gender = "F"; this.documentType = "old" }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LaunchScanActivityAction(activity).invoke()
        assertNull(ScanSession.getInstance().documentNumber)
        assertEquals("", ScanSession.getInstance().gender)
        // nextStartedActivity returns the first intent this activity started, or null if none.
        return activity to shadowOf(activity).nextStartedActivity
    }

    @Test
    fun ocrOpensTheCameraForAnIdCardAndClosesTheCaller() {
        val (caller, intent) = launch(nfc = true, ocr = true, documentType = DocumentType.IDCardOnly)
        assertEquals(CameraXLiveActivity::class.java.name, intent.component!!.className)
        // Here the label is DocumentType's displayName; the passport case gets E-Passport instead.
        assertEquals("ID Card", intent.getStringExtra("doc_key"))
        assertTrue(caller.isFinishing)
    }

    @Test
    fun nfcOpensTheChipScreenForAPassport() {
        val (_, intent) = launch(nfc = true, ocr = false, documentType = DocumentType.PassportOnly)
        assertEquals(NfcActivity::class.java.name, intent.component!!.className)
        assertEquals("E-Passport", intent.getStringExtra("doc_key"))
        // The chip screen clears the task, so Back cannot return to the caller.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The stale documentType "old" becomes null rather than being replaced by the label.
        assertNull(ScanSession.getInstance().documentType)
    }

    @Test
    fun withoutNfcTheLivenessScreenOpensAndAnUnknownDocumentIsNamedSo() {
        val (_, intent) = launch(nfc = false, ocr = false, documentType = DocumentType.OMAN_ID)
        assertEquals(SkipNfcLiveNessActivity::class.java.name, intent.component!!.className)
        // OMAN_ID is labelled Unknown document, not its displayName Oman ID.
        assertEquals("Unknown document", intent.getStringExtra("doc_key"))
    }
}
