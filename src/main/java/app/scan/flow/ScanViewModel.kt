/*
 * This view model keeps the shared ScanLiveData flags for skipping NFC and liveness, and it
 * forwards document-scan events into the liveness repository. Construction registers a forever
 * observer on the scan state of ScanDocumentViewModel, and onCleared removes that observer and
 * resets the flags. verifyWithLocation builds a MetaDataReadyHandler that reads this model's
 * livenessDone. It then starts fetchMetaData with the location, and the finished verification is
 * submitted through VerifySDKManager.
 */
package app.scan.flow

import android.app.Application
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import app.passport.ScanSession
import app.passport.SdkState
import app.repository.LivenessRepository
import app.repository.LocationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdkNew.R

class ScanViewModel(
    val skipNfcLiveNessLiveData: ScanLiveData,
    val skipLiveNessRepository: LivenessRepository,
    val context: Application,
    val scanDocumentViewModel: ScanDocumentViewModel

): ViewModel() {

    /**
     * The observer is registered as soon as the model is built so that no scan event is missed,
     * and onCleared removes it.
     */
    init {
        observeScanState()
    }

    fun setSkipNfcLiveness(skipNfcLiveness: Boolean) {
        skipNfcLiveNessLiveData.skipNfcLiveness.value = skipNfcLiveness

        // When face capture is disabled, liveness is marked skipped in the repository. Otherwise
        // livenessDone is set, which later makes the handler send Liveness(status = false, score =
        // "0").
        if (skipNfcLiveness) {
            skipNfcLiveNessLiveData.nfcSkipped.value = true

            if (!SdkState.faceEnabled){
                skipLiveNessRepository.livenessState.livenessSkipped.value = true
            } else {
                skipNfcLiveNessLiveData.livenessDone.value = true
            }

        } else {
            // Only the skip flag is cleared here, and nfcSkipped and livenessDone keep whatever
            // values they already had.
            skipNfcLiveNessLiveData.skipNfcLiveness.value = false
        }
    }

    fun verifyWithLocation(latitude: Double, longitude: Double) {
        val verificationCallback: (DocumentVerification) -> Unit = { result ->
            VerifySDKManager.getInstance().submitVerification(result)
        }


        // Because this is always true, the handler always passes 1 as the last
        // DocumentVerification argument. Below, selectedDocument must be non-null or !! throws,
        // and the comparison ignores case.
        val livenessCheck = true

        // 2 for an e-passport, 1 for any other document
        val type = if (skipNfcLiveNessLiveData.selectedDocument.value!!.equals(
                context.getString(R.string.e_passport), true)) 2 else 1

        // The handler is passed this model so that it can read livenessDone when the metadata
        // arrives.
        val handler = MetaDataReadyHandler(this, type, livenessCheck, verificationCallback)
        val session = ScanSession.getInstance()
        // The handler travels together with the coordinates into fetchMetaData.
        val location = LocationResult(latitude, longitude, handler)
        // A fresh CoroutineScope is used here instead of viewModelScope, so onCleared does not
        // cancel this work.
        CoroutineScope(Dispatchers.Main).launch {
            session.fetchMetaData(location)
        }
    }

    /**
     * The ScanLiveData instance is injected, so these resets affect every holder of that same
     * instance. Removing the observer is required because observeForever is not bound to a
     * lifecycle.
     */
    override fun onCleared() {
        super.onCleared()
        skipNfcLiveNessLiveData.livenessDone.value = false
        skipNfcLiveNessLiveData.scanResult.value = null
        skipNfcLiveNessLiveData.nfcResult.value = null
        skipNfcLiveNessLiveData.nfcSkipped.value = false
        skipNfcLiveNessLiveData.scanCompleted.value = false
        skipNfcLiveNessLiveData.nfcCompleted.value = false
        skipNfcLiveNessLiveData.skipNfcLiveness.value = false
        skipNfcLiveNessLiveData.verificationCompleted.value = false
        skipNfcLiveNessLiveData.selectedDocument.value = ""
        skipNfcLiveNessLiveData.documentName.value = ""
        scanDocumentViewModel.scanState.removeObserver(scanStateObserver)


    }
    /**
     * This field is assigned by observeScanState, which init calls, so it is set before onCleared
     * can run.
     */
    private lateinit var scanStateObserver: Observer<Int>

  /**
   * Event 0 marks the document as scanned, event 1 marks NFC as scanned, and any other event is
   * ignored. A second call would overwrite the field, and the earlier observer could then no
   * longer be removed in onCleared.
   */
  fun observeScanState() {
        scanStateObserver = Observer { scanEvent ->
            when (scanEvent) {
                0 -> skipLiveNessRepository.livenessState.documentScanned.value = true
                1 -> skipLiveNessRepository.livenessState.nfcScanned.value = true
                else -> {
                }
            }
        }
        scanDocumentViewModel.scanState.observeForever(scanStateObserver)
    }
}
