// Stand-in for androidx.activity's ComponentActivity (an AAR only); setContent composes headlessly into scene.
package androidx.activity

import android.app.Activity
import androidx.compose.ui.ImageComposeScene

/**
 * No lifecycle owner here, unlike the library class.
 */
open class ComponentActivity : Activity() {
    var scene: ImageComposeScene? = null
}
