/*
 * Drives the SDK the way a host app would, inside a JVM test: initialize, start a verification,
 * submit its data, then fetch the result. Every answer arrives through a callback that is run on
 * the main looper, so after each call the test pumps that looper until the answer is in. The order
 * is fixed by the data. The fetch needs the id that the verify callback receives, and the test
 * waits for that id only after submitting.
 */
package example

import android.os.Looper
import app.passport.SdkState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.model.Artifacts
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.Liveness
import rentabex.verify.sdk.model.MainData
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdk.model.NFC
import rentabex.verify.sdk.model.SDKStatus
import rentabex.verify.sdk.model.Scan
import rentabex.verify.sdk.model.ScanDocumentResult

/**
 * A host app's part, with Robolectric standing in for Android: MyApp is the Application (from the
 * manifest); the app initializes the SDK, starts a verification and fetches its result. The
 * backend stand-in (stubs/BackendStandIn.kt) must be running, started with demo-key demo-secret.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {
    /**
     * idle() runs the work queued on Robolectric's main looper, and the short sleep gives
     * background requests time to post their answers. The loop returns as soon as the condition
     * holds, which can be before any idling.
     */
    private fun idleUntil(condition: () -> Boolean) {
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        val sdk = VerifySDKManager.getInstance()
        sdk.initialize("demo-key", "demo-secret", "en", null) { success, message -> println("initialize: $success, $message") }
        // Any status other than NOT_INITIALIZED ends the wait, so a failed initialization also
        // lets the test go on.
        idleUntil { SdkState.status != SDKStatus.NOT_INITIALIZED }

        var verificationId: String? = null
        sdk.verify(DocumentType.PassportOnly) { result ->
            println("verify: $result")
            verificationId = (result as ScanDocumentResult.ScanDocumentResponse).data
        }
        // Robolectric records started activities instead of running them, so this prints the class
        // that verify asked to open, or null if none.
        println("verify opened: ${shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className}")

        // The SDK's screens end by submitting what they gathered; here the app submits it itself.
        sdk.submitVerification(
            DocumentVerification(
                MetaDataModel(null, null, "example", 23.588, 58.3829), 2,
                MainData(Scan(documentNumber = "L898902C3", lastName = "ERIKSSON"), NFC(), Liveness()), Artifacts(), 1
            )
        )
        idleUntil { verificationId != null }

        var fetched = false
        sdk.getVerificationResult(verificationId!!) { result -> println("getVerificationResult: $result"); fetched = true }
        idleUntil { fetched }
    }
}
