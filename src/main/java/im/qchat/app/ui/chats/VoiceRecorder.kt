package im.qchat.app.ui.chats

import android.Manifest
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import im.qchat.app.ui.core

// Voice note timing, in milliseconds.
private const val HOLD_MS = 180L
/**
 * 900,000 ms is 15 minutes.
 */
const val MAX_VOICE_MS = 900_000L
const val MIN_VOICE_MS = 1_000L
private const val SAMPLE_MS = 50L

/** Remembers the voice recording state. Any live take is dropped when the
 *  lifecycle reaches ON_STOP or when the state leaves composition; an active
 *  call also drops it, and the screen is kept on while recording. */
@Composable
fun rememberVoiceRecordState(): VoiceRecordState {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = remember {
        VoiceRecordState(
            VoiceRecorder(context),
            scope,
        ) { android.widget.Toast.makeText(context, it, android.widget.Toast.LENGTH_SHORT).show() }
    }
    // Keyed on state, so this disposes only when the state leaves composition.
    DisposableEffect(state) { onDispose { state.interrupt() } }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, state) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) state.interrupt()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Calls and voice notes share the mic: watch call state for the whole
    // lifetime of the state.
    val core = core()
    androidx.compose.runtime.LaunchedEffect(state) {
        core.calls.state.collect { call -> if (call.active) state.interrupt() }
    }
    val view = androidx.compose.ui.platform.LocalView.current
    val recording = state.recording
    DisposableEffect(recording) {
        // Keep the screen on for the take so a timeout doesn't dim the display.
        view.keepScreenOn = recording
        // Only the effect that turned the screen on turns it off, so disposing an idle effect
        // never clears a flag that another take set.
        onDispose { if (recording) view.keepScreenOn = false }
    }
    // One-shot tooltip auto-dismiss.
    androidx.compose.runtime.LaunchedEffect(state.tooltip) {
        // The effect restarts whenever tooltip changes, so hiding it early cancels this delay and
        // showing it again starts a fresh 2.2 s timer.
        if (state.tooltip) { kotlinx.coroutines.delay(2_200); state.tooltip = false }
    }
    return state
}

/* ── mic permission gate ────────────────────────────────────────────────
   A granted request hints how to record; a denial without a rationale to
   show marks the permission as refused. */

@Composable
fun rememberMicPermission(): MicPermission {
    val ctx = LocalContext.current
    val m = remember { MicPermission(ctx) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) android.widget.Toast.makeText(ctx, "Hold the mic to record.", android.widget.Toast.LENGTH_SHORT).show()
        else m.refused = (ctx as? Activity)?.let {
            // A denial with no rationale to show counts as refused; if the context is not an
            // Activity, refused is set to false.
            !it.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        } ?: false
    }
    // This is reassigned on every recomposition, so launch always uses the current launcher.
    m.launch = { launcher.launch(Manifest.permission.RECORD_AUDIO) }
    MicPermissionModal(m)
    return m
}
