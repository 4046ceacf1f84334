// Stand-in for androidx.core's ContextCompat (an AAR only), startForegroundService only.
package androidx.core.content

import android.content.Context
import android.content.Intent

object ContextCompat {
    fun startForegroundService(context: Context, intent: Intent) {
        // Always calls startForegroundService; the library falls back to startService below
        // Android 8.
        context.startForegroundService(intent)
    }
}
