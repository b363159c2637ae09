/*
 * Runs the SDK's public calls against shared state in SdkState and several injected view models.
 * initialize clears SdkState, authenticates the key pair through AuthViewModel and, on success,
 * copies the server's feature configuration into SdkState. verify and getVerificationResult work
 * only while SdkState.status is INITIALIZED; each removes the previous scan observer and attaches
 * a new one, then either opens MainScreen or fetches a stored result. submitVerification sends a
 * result in the background with no callback. Calls that touch LiveData (observeForever, setting
 * value) must run on the main thread.
 */
package rentabex.verify.sdk

import android.content.Context
import android.content.Intent

import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope

import app.passport.ErrorResult
import app.passport.KoinHolder
import app.passport.LoadingState
import app.passport.LoggerFactory
import app.passport.ScanSession
import app.passport.SdkState
import app.passport.SuccessResult
import app.passport.TagLogger
import app.passport.UiState

import util.LanguageStore
import util.LocaleUpdater

import request.AuthRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.scan.flow.AuthViewModel
import app.scan.flow.ScanViewModel
import app.scan.flow.VerificationViewModel

import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.AuthResponse
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.ExtraData
import rentabex.verify.sdk.model.SDKStatus
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.ui.MainScreen

import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class VerifySDKManagerImpl : KoinComponent, VerifySDKManager {
    /**
     * inject() resolves through this Koin, so the first use of any injected property throws if
     * KoinHolder.koin is still null; MyApp.onCreate is what sets it.
     */
    override fun getKoin(): Koin {
        return KoinHolder.koin
            ?: throw IllegalStateException("Koin has not been initialized. Make sure MyEnvironment.initKoin(context) is called before using VerifySDKManager.")
    }

    private val authViewModel: AuthViewModel by inject()
    private val verificationViewModel: VerificationViewModel by inject()
    private val sdkViewModel: ScanViewModel by inject()
    private val context: Context by inject()
    private val logger: TagLogger = LoggerFactory.getLogger("VerifySDKManager")
    /**
     * Kept so the next initialize can detach it; without removal each older observer would keep
     * firing its old callback on new auth states.
     */
    private var authObserver: Observer<UiState>? = null
    private var scanObserver: Observer<ScanDocumentResult?>? = null

    override fun initialize(
        sdkKey: String,
        sdkSecret: String,
        languageType: String,
        data: ExtraData?,
        callback: AuthCallback
    ) {
        // Reset all SdkState variables
        SdkState.nfcEnabled = false
        SdkState.faceEnabled = false
        SdkState.ocrEnabled = false
        SdkState.mrzEnabled = false
        SdkState.showInstructions = false
        SdkState.documentType = DocumentType.OMAN_ID
        SdkState.nfcSkippable = false
        SdkState.nfcMaxRetries = null
        SdkState.sdkKey = null
        // With the status reset, verify and getVerificationResult reject calls until the status
        // changes again.
        SdkState.status = SDKStatus.NOT_INITIALIZED
        SdkState.extraData = null
        // Remove observers
        authObserver?.let {
            authViewModel.uiState.removeObserver(it)
        }
        // Detaching the previous scan observer stops an earlier verify callback from receiving
        // later results.
        scanObserver?.let {
            verificationViewModel.scanState.removeObserver(it)
        }
        logger.debug("VerifySDKManager instance and observers have been reset.")

        logger.debug("Starting initialization with SDK Keys")

        // Reacts to each auth state; LoadingState falls to else. The callback runs before
        // SdkState.configure, so code inside it still sees the reset flags. If sdkConfig is null,
        // the flags stay at their reset values.
        authObserver = Observer { result ->
            when (result) {
                is SuccessResult<*> -> {
                    // The nullable cast accepts a null payload, in which case the callback gets a
                    // null message.
                    val authResponse = result.payload as AuthResponse?
                    logger.log("SDK initialization successful: ${authResponse.toString()}")

                    // Update the callback with success
                    callback.initializeResponse(true, authResponse?.message)

                    // Update SdkState with configuration details
                    authResponse?.data?.sdkConfig?.let { config ->
                        SdkState.configure(
                            nfc = config.isNfcScanningEnabled,
                            face = config.isFaceMatchingEnabled,
                            ocr = config.isOcrEnabled,
                            mrz = config.isMrzEnabled,
                            showInstructions = config.showInstructions,
                            nfcSkippable = config.isNfcSkippable,
                            nfcMaxRetries = config.nfcMaximumRetries ?: 0,
                            extraData = data,
                        )
                    }
                }

                is ErrorResult -> {
                    logger.log("Initialization failed: ${result.message}")
                    // FAILED is not INITIALIZED, so later verify calls answer with a failure.
                    SdkState.status = SDKStatus.FAILED
                    callback.initializeResponse(false, result.message)
                }

                else -> Unit
            }
        }
        // A forever-observer has no lifecycle owner and stays attached until the next initialize
        // removes it.
        authViewModel.uiState.observeForever(authObserver!!)


        // The extra data is not sent with the authentication request
        val authRequest = AuthRequest(sdkKey, sdkSecret, null)
        // Both values must have non-whitespace characters; for example a key of "  " takes the
        // error branch, which reaches the callback through the observer with result false.
        if (!authRequest.sdkKey.isBlank() && !authRequest.sdkSecret.isBlank()) {
            authViewModel.mutableUiState.value = LoadingState()
            // Authentication runs in the view model's scope, so its result arrives later through
            // uiState.
            authViewModel.viewModelScope.launch {
                authViewModel.authenticate(authRequest)
            }
        } else {
            authViewModel.mutableUiState.value = ErrorResult("SDK Key and Secret Key are required")
        }
        // The locale is applied and saved whatever the authentication outcome.
        val localeUpdater = LocaleUpdater(context)
        localeUpdater.updateLocale(languageType)
        // Store the selected language
        LanguageStore.saveLanguage(context, languageType)
    }

    /**
     * If the status is not INITIALIZED, the callback fires at once with result false and empty
     * data, and no screen opens.
     */
    override fun verify(documentType: DocumentType, callback: (ScanDocumentResult) -> Unit) {
        if (SdkState.status == SDKStatus.INITIALIZED) {
            logger.log("scanDocument called with DocumentType: ${documentType.displayName}")
            SdkState.documentType = documentType
            // The previous callback is removed, and the last result cleared so that this callback does
            // not receive the previous scan's result at once.
            scanObserver?.let { verificationViewModel.scanState.removeObserver(it) }
            verificationViewModel.scanState.value = null
            // Only ScanDocumentResponse reaches the callback; a failed scan also sets the
            // scanFailed flag on the scan view model.
            scanObserver = Observer { result ->
                when (result) {
                    is ScanDocumentResult.ScanDocumentResponse -> {
                        callback(result)
                        if (!result.result) sdkViewModel.skipNfcLiveNessLiveData.scanFailed.value = true
                    }

                    else -> Unit
                }
            }
            // Stays attached until the next verify, getVerificationResult or initialize removes
            // it.
            verificationViewModel.scanResultLiveData().observeForever(scanObserver!!)
            val intent = Intent(context, MainScreen::class.java)
            // Starting an activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } else {
            logger.log("Failed to initialize SDK")
            callback(
                ScanDocumentResult.ScanDocumentResponse(
                    result = false,
                    message = "Failed to initialize SDK",
                    data = ""
                )
            )
        }
    }

    /**
     * Without INITIALIZED status, the callback fires at once with result false and null data, and
     * nothing is fetched.
     */
    override fun getVerificationResult(verificationId: String, callback: (ScanDocumentResult) -> Unit) {
        logger.log("getScanResult called with verificationId: $verificationId")
        if (SdkState.status == SDKStatus.INITIALIZED) {
            val viewModel = verificationViewModel
            // Requires sdkKey to be set while the status is INITIALIZED; the !! throws if it is
            // null.
            val sdkKey = SdkState.sdkKey!!
            // The environment is loaded and the session prepared before the fetch uses them.
            ScanSession.environment.load()
            ScanSession.prepare()
            scanObserver?.let { viewModel.scanState.removeObserver(it) }
            viewModel.scanState.value = null
            viewModel.fetchScanResult(sdkKey, verificationId)
            scanObserver = Observer { result ->
                when (result) {
                    is ScanDocumentResult.GetScanResultResponse -> {
                        callback(result)
                        // The flag is set only after the caller's callback has run.
                        sdkViewModel.skipNfcLiveNessLiveData.resultReceived.value = true
                    }

                    else -> Unit
                }
            }
            // LiveData hands its current value to a new observer, so a result of this fetch posted
            // before this line is still delivered.
            verificationViewModel.scanResultLiveData().observeForever(scanObserver!!)
        } else {
            logger.log("SDK not initialized")
            callback(ScanDocumentResult.GetScanResultResponse(result = false, message = "SDK not initialized", data = null))
        }
    }

    /**
     * There is no status check and no callback. The !! throws if sdkKey is null. The send runs on
     * the IO dispatcher and returns at once.
     */
    override fun submitVerification(verification: DocumentVerification) {
        val viewModel = verificationViewModel
        val token = SdkState.sdkKey!!
        ScanSession.environment.load()
        ScanSession.prepare()
        val appKey = ScanSession.environment.appKey
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            viewModel.sendVerification(token, appKey, verification)
        }
    }
}
