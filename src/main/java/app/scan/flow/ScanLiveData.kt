/*
 * Flags and results of one verification flow, each null until first set. Koin registers a single
 * instance, so every holder of it sees the same values.
 */
package app.scan.flow

import androidx.lifecycle.MutableLiveData
import rentabex.verify.sdk.model.Passport
import rentabex.verify.sdk.model.ScanDocumentResult

/**
 * The progress of one verification flow, shared by the SDK and its screens.
 */
class ScanLiveData {
    val skipNfcLiveness = MutableLiveData<Boolean>()
    val nfcSkipped = MutableLiveData<Boolean>()
    val livenessDone = MutableLiveData<Boolean>()
    val scanResult = MutableLiveData<ScanDocumentResult?>()
    val nfcResult = MutableLiveData<Passport?>()
    val scanCompleted = MutableLiveData<Boolean>()
    val nfcCompleted = MutableLiveData<Boolean>()
    val verificationCompleted = MutableLiveData<Boolean>()
    val selectedDocument = MutableLiveData<String>()
    val documentName = MutableLiveData<String>()
    val scanFailed = MutableLiveData<Boolean>()
    val resultReceived = MutableLiveData<Boolean>()
}
