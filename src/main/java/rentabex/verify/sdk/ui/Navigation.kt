/*
 * Builds MainScreen's two-route navigation graph. instruction_screen lists every instruction
 * string and navigates to document_scanning on press. document_scanning asks for the camera
 * permission once when composed, shows nothing while waiting, then either a button that runs
 * LaunchScanActivityAction or the denied screen.
 */
package rentabex.verify.sdk.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import app.launcher.LaunchScanActivityAction
import rentabex.verify.sdkNew.R

/**
 * MainScreen's two routes: the instructions, and document scanning, which needs the camera.
 */
fun MainScreen.navBuilder(navController: NavHostController): NavGraphBuilder.() -> Unit = {
    composable("instruction_screen") {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.instructions_title), style = MaterialTheme.typography.titleLarge)
            // Each entry of the instructions array becomes its own line; an empty array leaves
            // just the title and the button.
            stringArrayResource(R.array.instructions).forEach { Text(it) }
            Button(onClick = { navController.navigate("document_scanning") }) { Text(stringResource(R.string.continue_to_scan)) }
        }
    }
    composable("document_scanning") {
        val context = LocalContext.current
        // null while the camera permission is being asked for
        var cameraGranted by remember { mutableStateOf<Boolean?>(null) }
        // The answer is written into cameraGranted, which recomposes this route into one of the
        // branches below.
        val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { cameraGranted = it }
        // Keyed on Unit, so the request runs once each time this destination enters composition,
        // not on every recomposition.
        LaunchedEffect(Unit) { permission.launch(Manifest.permission.CAMERA) }
        when (cameraGranted) {
            true -> Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.scan_document_hint))
                // The action object is the click handler itself; per its test it opens the camera,
                // chip or liveness screen depending on SDK settings.
                Button(onClick = LaunchScanActivityAction(context)) { Text(stringResource(R.string.scan_document)) }
            }
            false -> PermissionDeniedScreen()
            // No answer yet: draw nothing, so no scan button appears before the permission is
            // known.
            null -> Unit
        }
    }
}
