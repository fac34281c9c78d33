package im.qchat.app.ui.chats

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

class MicPermission(private val context: Context) {
    /**
     * Re-queried on every read and not held in state, so a change does not trigger recomposition.
     */
    val granted: Boolean
        get() = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

    /** Set when a permission request is wanted. */
    var asking by mutableStateOf(false)

    /** The last ask was refused. */
    var refused by mutableStateOf(false)

    /**
     * Does nothing until assigned.
     */
    internal var launch: () -> Unit = {}

    fun request() {
        // This only raises the flag and shows no dialog itself.
        asking = true
    }

    /** True when the microphone may be used now; otherwise asks for it and returns false. */
    fun start(): Boolean {
        if (granted) return true
        request()
        return false
    }
}
