/*
 * Final capture screen that uploads a selfie as the SELFIE artifact and then requests fine and
 * coarse location. On creation it stores the document label from the intent in ScanViewModel's
 * shared skip-NFC data and opens the camera once. The permission answer is split into granted and
 * denied lists and handed to LocationPermissionHandler, which carries the flow on.
 */
package rentabex.verify.sdk.ui

import android.Manifest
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
import androidx.lifecycle.lifecycleScope
import app.launcher.BaseActivity
import app.passport.ArtifactType
import app.passport.LocationPermissionHandler
import app.scan.flow.ScanDocumentViewModel
import app.scan.flow.ScanHost
import app.scan.flow.ScanViewModel
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import rentabex.verify.sdkNew.R
import util.ComposeHelper

/**
 * Takes the selfie, then asks for the location, with which the verification is built and sent.
 */
class SkipNfcLiveNessActivity : BaseActivity() {
    /**
     * Koin's inject returns a Lazy, read through value, so ScanViewModel is resolved on first use
     * in onCreate or a callback.
     */
    val locationVerifier: Lazy<ScanViewModel> = inject()
    private val viewModel: ScanDocumentViewModel by inject()

    private val locationPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { answers ->
        val granted = answers.filterValues { it }.keys.toList()
        val denied = answers.filterValues { !it }.keys.toList()
        // denied.isEmpty() is the all-granted flag; for example fine denied and coarse granted
        // gives false, [coarse], [fine]. The app.launcher.ScanViewModel built here is a different
        // type from the injected one.
        LocationPermissionHandler(this, app.launcher.ScanViewModel(this)).onResult(denied.isEmpty(), granted, denied)
    }

    /**
     * Once the selfie is uploaded, liveness is done and the location is asked for; a cancelled
     * selfie leaves the screen waiting for another.
     */
    private val takeSelfie = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { photo ->
        photo ?: return@registerForActivityResult
        // join returns once the upload job completes, even if it failed, so livenessDone is set
        // only afterwards; lifecycleScope cancels the wait if the screen is destroyed.
        lifecycleScope.launch {
            ScanHost(this@SkipNfcLiveNessActivity, viewModel).storeArtifact(photo, ArtifactType.SELFIE).join()
            // Written to the shared ScanViewModel before the prompt, whose onCleared resets it to
            // false.
            locationVerifier.value.skipNfcLiveNessLiveData.livenessDone.value = true
            locationPermissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // selectedDocument holds the doc_key label; ScanViewModel's onCleared resets it to an
        // empty string.
        locationVerifier.value.skipNfcLiveNessLiveData.selectedDocument.value = intent.getStringExtra(getString(R.string.doc_key))
        ComposeHelper.setContent(this) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.take_selfie_instructions))
                Button(onClick = { takeSelfie.launch(null) }) { Text(stringResource(R.string.take_selfie)) }
            }
        }
        // Only on a fresh start; after recreation the registered callback still receives the photo
        // from the earlier launch.
        if (savedInstanceState == null) takeSelfie.launch(null)
    }
}
