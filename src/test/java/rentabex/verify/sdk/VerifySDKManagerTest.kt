/*
 * Exercises VerifySDKManager end to end under Robolectric against a backend that SdkTest starts.
 * initialize records every callback answer; tests wait with idleUntil, then check SdkState, the
 * stored language and the locale. The cases cover the Koin singletons, accepted, refused and
 * blank-key initialization, calls made before initialization, a verify that opens MainScreen and
 * delivers the submitted verification to its callback, fetching it back by id, and a second verify
 * taking over the callback.
 */
package rentabex.verify.sdk

import android.content.Intent
import app.passport.KoinHolder
import app.passport.SdkState
import app.scan.flow.AuthViewModel
import app.scan.flow.ScanViewModel
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import rentabex.verify.sdk.model.Artifacts
import rentabex.verify.sdk.model.AuthResponse.SdkConfig
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.Liveness
import rentabex.verify.sdk.model.MainData
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdk.model.NFC
import rentabex.verify.sdk.model.SDKStatus
import rentabex.verify.sdk.model.Scan
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.model.ScanDocumentResult.GetScanResultResponse
import rentabex.verify.sdk.model.ScanDocumentResult.ScanDocumentResponse
import rentabex.verify.sdk.ui.MainScreen
import support.SdkTest
import util.LanguageStore

class VerifySDKManagerTest : SdkTest() {
    /**
     * Every initialize answer in order, so a test can prove exactly one arrived.
     */
    private val answers = mutableListOf<Pair<Boolean, String?>>()

    private fun initialize(key: String = KEY, secret: String = SECRET, language: String = "en") {
        // The lambda is the AuthCallback; null is passed as the fourth argument.
        VerifySDKManager.getInstance().initialize(key, secret, language, null) { success, message -> answers += success to message }
    }

    @Test
    fun myAppStartsKoinAndGetInstanceHandsOutTheOneManager() {
        val manager = VerifySDKManager.getInstance()
        assertSame(manager, VerifySDKManager.getInstance())
        // The Koin graph holds the application itself as its Context.
        assertSame(app, KoinHolder.koin.get<android.content.Context>())
        // Two lookups return the same object, so both view models are single instances in the
        // graph.
        assertSame(KoinHolder.koin.get<ScanViewModel>(), KoinHolder.koin.get<ScanViewModel>())
        assertSame(KoinHolder.koin.get<AuthViewModel>(), KoinHolder.koin.get<AuthViewModel>())
    }

    @Test
    fun initializeAcceptedConfiguresTheSdkFromTheBackend() {
        // Face and MRZ stay at their false defaults, which shows each switch lands in its own
        // SdkState field.
        startBackend(SdkConfig(isNfcScanningEnabled = true, isOcrEnabled = true, showInstructions = true, isNfcSkippable = true, nfcMaximumRetries = 3))
        initialize(language = "fr")
        idleUntil { answers.isNotEmpty() }
        assertEquals(listOf(true to "SDK initialized"), answers)
        assertEquals(SDKStatus.INITIALIZED, SdkState.status)
        // Read in order: nfc true, face false, ocr true, mrz false, instructions true, skippable
        // true, retries 3.
        assertEquals(listOf(true, false, true, false, true, true, 3), listOf(SdkState.nfcEnabled, SdkState.faceEnabled, SdkState.ocrEnabled, SdkState.mrzEnabled, SdkState.showInstructions, SdkState.nfcSkippable, SdkState.nfcMaxRetries))
        assertEquals(KEY, SdkState.sdkKey)
        // The language given to initialize is saved through LanguageStore and becomes the default
        // locale.
        assertEquals("fr", LanguageStore.getLanguage(app))
        assertEquals("fr", Locale.getDefault().language)
    }

    @Test
    fun initializeRefusedFails() {
        startBackend()
        // A wrong secret makes the backend refuse; the key is then not kept in SdkState.
        initialize(secret = "wrong")
        idleUntil { answers.isNotEmpty() }
        assertEquals(listOf(false to "Invalid SDK key or secret"), answers)
        assertEquals(SDKStatus.FAILED, SdkState.status)
        assertNull(SdkState.sdkKey)
    }

    @Test
    fun initializeWithABlankKeyAsksNothing() {
        // No backend runs: a request would answer a second time, with a connection error.
        initialize(key = " ")
        Thread.sleep(300)
        idleUntil { true }
        // Exactly one answer, so the blank-key check failed before any network call.
        assertEquals(listOf(false to "SDK Key and Secret Key are required"), answers)
        assertEquals(SDKStatus.FAILED, SdkState.status)
    }

    @Test
    fun verifyBeforeInitializeFailsAtOnce() {
        val results = mutableListOf<ScanDocumentResult>()
        VerifySDKManager.getInstance().verify(DocumentType.PassportOnly) { results += it }
        // Fails synchronously with empty data, and no activity is started.
        assertEquals(listOf(ScanDocumentResponse(false, "Failed to initialize SDK", "")), results)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun verifyOpensMainScreenAndTheSubmittedVerificationReachesItsCallbackAndCanBeFetched() {
        val backend = startBackend()
        initialize()
        idleUntil { answers.isNotEmpty() }
        val results = mutableListOf<ScanDocumentResult>()
        VerifySDKManager.getInstance().verify(DocumentType.IDCardOnly) { results += it }

        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainScreen::class.java.name, started.component!!.className)
        // NEW_TASK is required because the screen is started from the application context, not an
        // activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The requested type is kept in SdkState for the screens that follow.
        assertEquals(DocumentType.IDCardOnly, SdkState.documentType)

        val verification = DocumentVerification(
            MetaDataModel("127.0.0.1", null, "robolectric", 23.6, 58.5), 1,
            MainData(Scan(documentNumber = "123456789"), NFC(), Liveness()), Artifacts(selfie = "file-1-selfie"), 1
        )
        // The result does not come from this call; it reaches the callback given to verify.
        VerifySDKManager.getInstance().submitVerification(verification)
        idleUntil { results.isNotEmpty() }
        val response = results.single() as ScanDocumentResponse
        assertTrue(response.result)
        // The response's data is the id the backend stored the verification under.
        assertEquals(setOf(response.data), backend.verifications.keys)

        VerifySDKManager.getInstance().getVerificationResult(response.data) { results += it }
        idleUntil { results.size == 2 }
        val fetched = results[1] as GetScanResultResponse
        assertEquals(response.data, fetched.data!!.id)
        // Fetching by that id returns an equal verification, so it round-trips unchanged.
        assertEquals(verification, fetched.data!!.verification)
    }

    @Test
    fun verifyAgainHandsTheNextResultToTheNewCallbackOnly() {
        startBackend()
        initialize()
        idleUntil { answers.isNotEmpty() }
        val first = mutableListOf<ScanDocumentResult>()
        val second = mutableListOf<ScanDocumentResult>()
        val verification = DocumentVerification(MetaDataModel(null, null, "robolectric", 0.0, 0.0), 2, MainData(Scan(), NFC(), Liveness()), Artifacts(), 1)
        VerifySDKManager.getInstance().verify(DocumentType.PassportOnly) { first += it }
        VerifySDKManager.getInstance().submitVerification(verification)
        idleUntil { first.isNotEmpty() }
        // A new verify replaces the stored callback, so the first list must not receive the second
        // result.
        VerifySDKManager.getInstance().verify(DocumentType.PassportOnly) { second += it }
        VerifySDKManager.getInstance().submitVerification(verification)
        // The backend numbers verifications ver-1, ver-2 in submission order.
        idleUntil { (second.lastOrNull() as ScanDocumentResponse?)?.data == "ver-2" }
        assertEquals(listOf("ver-1"), first.map { (it as ScanDocumentResponse).data })
        assertEquals(listOf("ver-2"), second.map { (it as ScanDocumentResponse).data })
    }

    @Test
    fun getVerificationResultBeforeInitializeFailsAtOnce() {
        val results = mutableListOf<ScanDocumentResult>()
        VerifySDKManager.getInstance().getVerificationResult("ver-1") { results += it }
        // Unlike verify's early failure, the message is SDK not initialized and the data is null.
        assertEquals(listOf(GetScanResultResponse(false, "SDK not initialized", null)), results)
    }
}
