package im.qchat.app.ui.calls.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import im.qchat.app.call.GroupCallControls
import im.qchat.app.call.GroupCallUi
import im.qchat.app.call.routesNeedPicker
import kotlinx.coroutines.delay

// --- Toggle helpers. ----

/**
 * Toggle the camera, gated behind runtime camera permission: turning it on may
 * prompt, so the gate runs whenever it isn't already on (`askCamera(true)`).
 * Turning it off needs no prompt. A declined grant leaves the camera off and
 * says why rather than failing silently.
 */
private fun cameraToggleClick(
    call: GroupCallUi,
    controls: GroupCallControls,
    askCamera: (reprompt: Boolean, done: (Boolean) -> Unit) -> Unit,
    context: Context,
) {
    if (call.cameraOn) {
        controls.setCamera(false)
    } else {
        askCamera(true) { granted ->
            if (granted) controls.setCamera(true)
            else Toast.makeText(context, "Allow the camera to turn on video", Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Toggle speaker: switch straight between routes when no picker is needed,
 * otherwise present the route picker.
 */
private fun speakerToggleClick(
    call: GroupCallUi,
    controls: GroupCallControls,
    picker: MutableState<Boolean>,
) {
    if (routesNeedPicker(call.routes)) picker.value = true else controls.toggleSpeaker()
}

/** Ticks once a second while the call is live and returns the current time in milliseconds. */
@Composable
fun rememberGroupClock(call: GroupCallUi): Long {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // A change to either key cancels this loop and starts a fresh one, so a reconnect or end of
    // call takes effect at once.
    LaunchedEffect(call.connectedAt, call.live) {
        // Refresh right away so a restart doesn't show a stale time for up to a second.
        now.longValue = System.currentTimeMillis()
        // At 12:00:00.250 the wait is 750 ms; exactly on a second it is a full 1000 ms, never
        // zero, so the loop cannot spin.
        while (call.live) {
            // Wait until the next whole second so ticks stay aligned to the wall clock.
            delay(1_000L - System.currentTimeMillis() % 1_000L)
            now.longValue = System.currentTimeMillis()
        }
    }
    return now.longValue
}
