/*
 * Checks the verification that SkipNfcLiveNessActivity submits once a selfie is taken.
 * selfieTaken() fills CaptureState with the sample passport's details, opens the screen, and
 * answers its camera request with a 32×32 bitmap. submitted() waits until the backend holds a
 * verification and parses it with Gson. The location permission, and in the first test a GPS fix,
 * are set on the application before the screen starts, so the submitted metadata reflects them.
 */
package rentabex.verify.sdk.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import app.passport.CaptureState
import app.passport.DocumentDetails
import app.passport.IssueInfo
import app.passport.ScanData
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rentabex.verify.sdk.model.AdditionalPersonDetails
import rentabex.verify.sdk.model.DocumentVerification
import support.SdkTest

class SkipNfcLiveNessActivityTest : SdkTest() {
    /** Takes the selfie on the liveness screen of a passport whose chip was read, and returns the screen. */
    private fun selfieTaken(): SkipNfcLiveNessActivity {
        initialized(nfc = true)
        CaptureState.INSTANCE.scanData = ScanData().apply {
            documentDetails = DocumentDetails().apply {
                personalNumber = "ZE184226B"; gender = "F"; nationality = "UTO"; issuerAuthority = "UTO"
                serialNumber = "L898902C3"; expiryDate = "2031-04-15"; dateOfBirth = "1974-08-12"
            }
            // The name is stored with a leading "null "; the first test expects fullNameEnglish to
            // be ANNA MARIA ERIKSSON.
            additionalPersonDetails = AdditionalPersonDetails().apply { nameOfHolder = "null ANNA MARIA ERIKSSON" }
            // The issuing authority and date; the authority is expected back as issuingDistrict.
            extras = IssueInfo("PASSPORT OFFICE", "2021-04-16")
        }
        val screen = Robolectric.buildActivity(SkipNfcLiveNessActivity::class.java, Intent().putExtra("doc_key", "E-Passport")).setup().get()
        // The screen asks for a picture as it starts. The bitmap is returned in the "data" extra,
        // as a camera app returns its thumbnail.
        val request = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)))
        return screen
    }

    private fun submitted(): DocumentVerification {
        // The submission is sent in the background, so the main looper runs until the backend has
        // one. single() throws if more than one arrived.
        idleUntil { backend!!.verifications.isNotEmpty() }
        return Gson().fromJson(backend!!.verifications.values.single(), DocumentVerification::class.java)
    }

    @Test
    fun withTheLocationGrantedTheVerificationCarriesTheFixTheAddressTheSelfieAndTheChip() {
        val backend = startBackend()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.588; longitude = 58.3829 }
        // The fix is set before the screen starts, so it already exists whenever the screen asks
        // for a location.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        selfieTaken()

        val verification = submitted()
        // The IP comes from the backend's /ip answer, which echoes the caller's address; on
        // loopback that is 127.0.0.1.
        assertEquals(listOf(23.588, 58.3829, "127.0.0.1"), listOf(verification.metaData.latitude, verification.metaData.longitude, verification.metaData.ipAddress))
        assertEquals(2, verification.documentType)
        // The backend names each file key "file-<n>-<type>", so the selfie's key is the single one
        // ending in -selfie.
        assertEquals(backend.uploads.keys.single { it.endsWith("-selfie") }, verification.artifacts.selfie)
        assertEquals("ANNA MARIA ERIKSSON", verification.mainData.nfc.fullNameEnglish)
        assertEquals("L898902C3", verification.mainData.nfc.idNumber)
        // The sample data holds no mother's name, so an empty string is expected.
        assertEquals(listOf("UTO", "PASSPORT OFFICE", ""), verification.mainData.nfc.let { listOf(it.nationalityEnglish, it.issuingDistrict, it.motherName) })
    }

    @Test
    fun withTheLocationRefusedTheVerificationIsSentFromNowhere() {
        startBackend()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val screen = selfieTaken()
        // The permission request may only be recorded after the looper runs, so the looper runs
        // until one appears.
        idleUntil { shadowOf(screen).lastRequestedPermission != null }
        val request = shadowOf(screen).lastRequestedPermission
        // Every requested permission is answered as denied.
        @Suppress("DEPRECATION")
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })

        val verification = submitted()
        // With the location refused, both coordinates are expected as 0.0.
        assertEquals(0.0 to 0.0, verification.metaData.latitude to verification.metaData.longitude)
    }
}
