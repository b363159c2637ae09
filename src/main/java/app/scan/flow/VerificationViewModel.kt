package app.scan.flow

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.passport.ScanSession
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.ScanDocumentResult
import rentabex.verify.sdk.model.ScanDocumentResult.GetScanResultResponse
import rentabex.verify.sdk.model.ScanDocumentResult.ScanDocumentResponse

/**
 * Sends a verification and fetches a stored one, posting both answers into the single scanState.
 * Observers therefore receive either a ScanDocumentResponse or a GetScanResultResponse and must
 * tell them apart. Failures are never thrown; they are posted as unsuccessful responses.
 */
class VerificationViewModel : ViewModel() {
    val scanState = MutableLiveData<ScanDocumentResult>()

    fun scanResultLiveData(): LiveData<ScanDocumentResult> = scanState

    /**
     * Blocks on the request; a failed one is posted as an unsuccessful response with its message.
     */
    fun sendVerification(token: String, appKey: String, verification: DocumentVerification) {
        // postValue lets this be called from any thread, and the calling thread stays blocked for
        // the whole request.
        scanState.postValue(
            try {
                val headers = mapOf("sdk-key" to token, "app-key" to appKey)
                ScanSession.callBackend("verifications", ScanDocumentResponse::class.java, headers, Gson().toJson(verification).toByteArray())
            } catch (e: Exception) {
                ScanDocumentResponse(false, e.message ?: "Verification failed", "")
            }
        )
    }

    fun fetchScanResult(sdkKey: String, verificationId: String) {
        // Unlike sendVerification, this returns at once. The request runs on IO in viewModelScope
        // and is cancelled if the view model is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            scanState.postValue(
                try {
                    ScanSession.callBackend("verifications/$verificationId", GetScanResultResponse::class.java, mapOf("sdk-key" to sdkKey))
                } catch (e: Exception) {
                    // A failed lookup carries null data.
                    GetScanResultResponse(false, e.message ?: "Verification not found", null)
                }
            )
        }
    }
}
