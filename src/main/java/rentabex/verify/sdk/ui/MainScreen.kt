/*
 * Hosts the SDK's scanning UI: onCreate sets Compose content to AppNavigation, which builds a
 * NavHost from navBuilder. The start destination is either the instruction screen or the document
 * scanning screen, chosen from SdkState.showInstructions when the composable runs.
 * PermissionDeniedScreen shows a fixed localized message.
 */
package rentabex.verify.sdk.ui

import android.os.Bundle

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController

import app.launcher.BaseActivity

import app.passport.SdkState

import util.ComposeHelper

import rentabex.verify.sdkNew.R

class MainScreen : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ComposeHelper.setContent(this) {
            AppNavigation()
        }
    }

    @Composable
    fun AppNavigation() {
        // The controller is remembered across recompositions, so the back stack is kept while the
        // content recomposes.
        val navHostController = rememberNavController()
        // Start destination depends on SdkState.showInstructions, which initialize resets to false.
        val screen = if (SdkState.showInstructions) {
            "instruction_screen"
        } else {
            "document_scanning"
        }
        NavHost(
            navController = navHostController,
            builder = navBuilder(navHostController),
            startDestination = screen
        )
    }

    @Composable
    fun PermissionDeniedScreen() {
        Text(text = stringResource(R.string.the_following_permissions_are_required_for_this_feature_please_enable_them_in_settings))
    }
}
