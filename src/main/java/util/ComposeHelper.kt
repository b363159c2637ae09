/*
 * Gives every SDK screen the same root: a Material theme around a full-screen Surface hosting the
 * given content.
 */
package util

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object ComposeHelper {
    /**
     * Sets the activity's Compose content, replacing any earlier content, so a second call keeps
     * only the last.
     */
    fun setContent(activity: ComponentActivity, content: @Composable () -> Unit) {
        activity.setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize(), content = content)
            }
        }
    }
}
