/*
 * Captures a document photo with the system camera's preview contract and passes it to
 * NavigationHandler. onCreate copies the document label from the intent into the shared
 * ScanDocumentViewModel, clears its loading flag, shows a retry button and opens the camera once
 * on a fresh start. A real photo sets scanState to 0 before onCaptured runs.
 */
package rentabex.verify.sdk.ui

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.launcher.BaseActivity
import app.scan.flow.NavigationHandler
import app.scan.flow.ScanDocumentViewModel
import app.scan.flow.ScanHost
import org.koin.core.component.inject
import rentabex.verify.sdkNew.R
import util.ComposeHelper

/**
 * Takes a photo of the document with the device camera and hands it on to the next screen.
 */
class CameraXLiveActivity : BaseActivity() {
    private val viewModel: ScanDocumentViewModel by inject()

    /**
     * A cancelled photo comes back null: NavigationHandler then stores nothing and goes on.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { photo ->
        if (photo != null) viewModel.scanState.value = 0
        // For a real photo scanState is already 0, which ScanViewModelTest shows marks the
        // document as scanned before onCaptured continues.
        NavigationHandler(ScanHost(this, viewModel)).onCaptured(photo)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The doc_key extra is the label chosen by the launcher ("ID Card" in its test); it is
        // null when absent.
        viewModel.documentNumber.value = intent.getStringExtra(getString(R.string.doc_key))
        viewModel.loading.value = false
        ComposeHelper.setContent(this) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.capture_document))
                Button(onClick = { takePicture.launch(null) }) { Text(stringResource(R.string.take_photo)) }
            }
        }
        // Only on a fresh start: after recreation the registered callback still receives the
        // earlier photo, and a second launch would open another camera.
        if (savedInstanceState == null) takePicture.launch(null)
    }
}
