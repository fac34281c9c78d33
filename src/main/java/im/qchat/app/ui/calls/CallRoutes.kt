package im.qchat.app.ui.calls

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import im.qchat.app.call.CallManager
import im.qchat.app.call.CallPhase
import im.qchat.app.data.LicenceHolder
import im.qchat.app.ui.components.QBackground
import im.qchat.app.ui.core
import im.qchat.app.ui.settings.callsBlockedToast

/** 1:1 call routes, each driven off [CallManager.state].
 *
 *  State ownership stays in the manager: minimising just
 *  navigates back, leaving the ongoing call alive. */

@Composable
fun StartCallRoute(peer: ByteArray, video: Boolean, onActive: () -> Unit, onCancel: () -> Unit) {
    val core = core()
    val calls = core.calls
    val groupCalls = core.groupCalls
    val context = LocalContext.current
    val ask = rememberCallPermissions()
    LaunchedEffect(Unit) {
        // Checked before the licence, so an ongoing call is reopened even once the licence has
        // expired.
        if (calls.state.value != null) { onActive(); return@LaunchedEffect }   // a call is already in progress
        if (core.licence.expired) {                                           // an expired licence blocks calls
            callsBlockedToast(context)
            onCancel()
            return@LaunchedEffect
        }
        // A live group call blocks starting a 1:1 call.
        if (groupCalls.state.value?.live == true) {
            Toast.makeText(context, "Hang up your current call first", Toast.LENGTH_LONG).show()
            onCancel()
            return@LaunchedEffect
        }
        // startOutgoing runs only after the permissions are granted.
        ask(video) { ok ->
            if (ok) { calls.startOutgoing(peer, video); onActive() }
            else {
                Toast.makeText(
                    context,
                    if (video) "Calls need the microphone and camera" else "Calls need the microphone",
                    Toast.LENGTH_LONG,
                ).show()
                onCancel()
            }
        }
    }
    // Only a blank background; the effect leaves this route through onActive or onCancel.
    QBackground { }
}

@Composable
fun IncomingCallRoute(autoAccept: Boolean, onActive: () -> Unit, onDone: () -> Unit) {
    val calls = core().calls
    val context = LocalContext.current
    val ui = calls.state.collectAsState()
    val ask = rememberCallPermissions()
    val c = ui.value
    val licence = core().licence

    // Keyed on null-ness and phase only, so updates to name, photo or other fields don't rerun it
    // and call onActive or onDone again.
    LaunchedEffect(c == null, c?.phase) {
        when {
            c == null -> onDone()
            // Incoming and Ended both stay on this screen.
            c.phase == CallPhase.Incoming || c.phase == CallPhase.Ended -> Unit
            else -> onActive()
        }
    }

    // Auto-answer only while the call is still ringing.
    LaunchedEffect(Unit) {
        // Reads the manager's current state rather than c, so a call that left Incoming before
        // this runs isn't auto-answered.
        if (autoAccept && calls.state.value?.phase == CallPhase.Incoming)
            acceptIncomingCall(calls, licence, context, ask, onActive)
    }

    // The first effect calls onDone for a null call; meanwhile only the background shows.
    if (c == null) { QBackground { }; return }
    IncomingCallScreen(
        name = c.name,
        video = c.video,
        onAccept = { acceptIncomingCall(calls, licence, context, ask, onActive) },
        onDecline = calls::decline,
        photo = c.photo,
        stranger = c.stranger,
        endedReason = if (c.phase == CallPhase.Ended) c.endReason else null,
    )
}

/** Answers the current call once the permissions are granted;
 *  an expired licence blocks it. */
private fun acceptIncomingCall(
    calls: CallManager, licence: LicenceHolder, context: Context,
    ask: (video: Boolean, then: (Boolean) -> Unit) -> Unit, onActive: () -> Unit,
) {
    // The call may have gone before the tap; then nothing happens.
    val c = calls.state.value ?: return
    if (licence.expired) { callsBlockedToast(context); return }   // an expired licence blocks calls
    // A video call also needs the camera.
    ask(c.video) { ok ->
        if (ok) { calls.accept(); onActive() }
        // Declined *Allow* only aborts this answer — the incoming screen
        // stays up with the buttons still working, so answer becomes
        // retryable without backing out.
        else Toast.makeText(
            context, "Allow the microphone to answer calls", Toast.LENGTH_LONG,
        ).show()
    }
}

@Composable
fun ActiveCallRoute(onDone: () -> Unit, onMinimise: () -> Unit) {
    val ui = core().calls.state.collectAsState()
    val c = ui.value
    // Keyed on null-ness so onDone runs once when the call disappears.
    LaunchedEffect(c == null) { if (c == null) onDone() }
    // System back minimises while the call runs (the call keeps running).
    // Off once Ended.
    BackHandler(enabled = c != null && c.phase != CallPhase.Ended, onMinimise)
    if (c == null) QBackground { } else InCallScreen(c, onMinimise)
}
