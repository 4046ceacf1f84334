// Stand-in for androidx.activity.compose.setContent (an AAR only): composes headlessly into scene.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    scene?.close()
    // Draws off-screen at 360 by 720, not into the window.
    scene = ImageComposeScene(360, 720, content = content)
}
