/*
 * Checks how MainScreen starts. mainScreen() sets SdkState as after initialization, chooses
 * whether instructions show, then builds the activity. The camera permission is granted or denied
 * on the application first, because the screen's permission request is read right after the build.
 * One test walks from the instructions to the scan screen; the other checks the text shown after
 * the camera is refused.
 */
package rentabex.verify.sdk.ui

import android.Manifest
import android.content.pm.PackageManager
import app.passport.SdkState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import support.SdkTest

class MainScreenTest : SdkTest() {
    private fun mainScreen(instructions: Boolean): MainScreen {
        initialized()
        SdkState.showInstructions = instructions
        return Robolectric.buildActivity(MainScreen::class.java).setup().get()
    }

    @Test
    fun instructionsLeadToDocumentScanningWhoseButtonOpensTheScanScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = mainScreen(instructions = true)
        assertTrue(screen.texts().containsAll(listOf("Before you start", "Take a selfie and allow your location.")))

        // press() runs the click and then idles the main looper, so each step's screen is in place
        // before the next press.
        screen.press("Continue")
        screen.press("Scan document")
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(SkipNfcLiveNessActivity::class.java.name, started.component!!.className)
        assertEquals("E-Passport", started.getStringExtra("doc_key"))
    }

    @Test
    fun withoutInstructionsDocumentScanningStartsAndARefusedCameraShowsWhyItIsNeeded() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val screen = mainScreen(instructions = false)
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        // The recorded request is answered by calling the callback directly, with a denial for its
        // single permission; the screen is then expected to show only the settings message.
        @Suppress("DEPRECATION")
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(screen.getString(rentabex.verify.sdkNew.R.string.the_following_permissions_are_required_for_this_feature_please_enable_them_in_settings)), screen.texts())
    }
}
