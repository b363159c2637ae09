/*
 * Runs the authentication request on the IO dispatcher and exposes its outcome as LiveData, which
 * observers read through uiState.
 */
package app.scan.flow

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.passport.ErrorResult
import app.passport.ScanSession
import app.passport.SdkState
import app.passport.SuccessResult
import app.passport.UiState
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import request.AuthRequest
import rentabex.verify.sdk.model.AuthResponse

class AuthViewModel : ViewModel() {
    val mutableUiState = MutableLiveData<UiState>()
    val uiState: LiveData<UiState> = mutableUiState

    /**
     * Asks the backend to accept the SDK key and secret. On success the key is kept in SdkState
     * for the later requests; a refusal or a failed request posts its message as an error.
     */
    suspend fun authenticate(request: AuthRequest) {
        // Only the request runs on IO. The result is assigned with setValue back in the caller's
        // context, so authenticate must be called from the main thread.
        mutableUiState.value = withContext(Dispatchers.IO) {
            try {
                val response = ScanSession.callBackend("auth", AuthResponse::class.java, body = Gson().toJson(request).toByteArray())
                // This is reached only when callBackend did not throw; otherwise any earlier
                // sdkKey stays in place.
                SdkState.sdkKey = request.sdkKey
                SuccessResult(response)
            } catch (e: Exception) {
                ErrorResult(e.message ?: "Authentication failed")
            }
        }
    }
}
