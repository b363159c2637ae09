/*
 * Checks how ScanViewModel drives the shared LivenessRepository state and its own skip-NFC data,
 * both fetched from Koin.
 */
package app.scan.flow

import androidx.lifecycle.ViewModelStore
import app.passport.KoinHolder
import app.passport.SdkState
import app.repository.LivenessRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import support.SdkTest

class ScanViewModelTest : SdkTest() {
    private val viewModel get() = KoinHolder.koin.get<ScanViewModel>()
    private val state get() = KoinHolder.koin.get<LivenessRepository>().livenessState

    @Test
    fun skippingNfcSkipsLivenessOnlyWithoutFaceCapture() {
        // With face matching off, skipping NFC also skips liveness and leaves livenessDone unset.
        SdkState.faceEnabled = false
        viewModel.setSkipNfcLiveness(true)
        assertEquals(true, viewModel.skipNfcLiveNessLiveData.nfcSkipped.value)
        assertEquals(true, state.livenessSkipped.value)
        assertNull(viewModel.skipNfcLiveNessLiveData.livenessDone.value)

        SdkState.faceEnabled = true
        // Reset first so the next assertion proves that this skip leaves livenessSkipped alone.
        state.livenessSkipped.value = null
        viewModel.setSkipNfcLiveness(true)
        // With face matching on, the skip marks liveness done instead.
        assertEquals(true, viewModel.skipNfcLiveNessLiveData.livenessDone.value)
        assertNull(state.livenessSkipped.value)
    }

    @Test
    fun scanStateMarksTheDocumentThenTheChipAsScanned() {
        val scanDocumentViewModel = KoinHolder.koin.get<ScanDocumentViewModel>()
        // Reading the property creates the view model, so it observes scanState before the writes
        // below.
        viewModel
        // 0 marks the document scanned and 1 the chip.
        scanDocumentViewModel.scanState.value = 0
        assertEquals(true, state.documentScanned.value)
        assertNull(state.nfcScanned.value)
        scanDocumentViewModel.scanState.value = 1
        assertEquals(true, state.nfcScanned.value)
    }

    @Test
    fun onClearedResetsTheSharedState() {
        val data = viewModel.skipNfcLiveNessLiveData
        data.livenessDone.value = true
        data.selectedDocument.value = "E-Passport"
        // Clearing a ViewModelStore calls onCleared on the stored view model, which resets
        // livenessDone to false and selectedDocument to empty.
        ViewModelStore().apply { put("scan", viewModel) }.clear()
        assertEquals(false, data.livenessDone.value)
        assertEquals("", data.selectedDocument.value)
    }
}
