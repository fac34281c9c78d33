/*
 * Three Compose routes drive a group call from the shared group-call controller: starting or
 * joining one, answering a ring, and showing the call in progress. Each reads core().groupCalls.
 * The start and answer paths check the licence first, then ask for call permissions before
 * touching the controller, and report refusal with a toast. The incoming and active routes watch
 * the controller's state, call their done callback when it becomes null, and draw only a blank
 * background meanwhile.
 */
package im.qchat.app.ui.calls.group

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import im.qchat.app.call.GroupPhase
import im.qchat.app.ui.calls.rememberCallPermissions
import im.qchat.app.ui.components.QBackground
import im.qchat.app.ui.core
import im.qchat.app.ui.settings.callsBlockedToast

@Composable
fun GroupStartCallRoute(
    groupId: ByteArray,
    callId: ByteArray?,
    video: Boolean,
    ring: Boolean,
    onActive: () -> Unit,
    onCancel: () -> Unit,
) {
    val calls = core().groupCalls
    val licence = core().licence
    val context = LocalContext.current
    val requestPermissions = rememberCallPermissions()
    // Keyed on Unit, so the licence check and permission request run once when the route enters
    // composition, not on each recomposition.
    LaunchedEffect(Unit) {
        if (licence.expired) {
            callsBlockedToast(context)
            onCancel()
            return@LaunchedEffect
        }

        // A given callId means joining an existing call, otherwise a new one starts. Both return a
        // message or null, and any non-null message leads to a toast and onCancel.
        requestPermissions(video) { granted ->
            val failure = if (!granted) {
                if (video) "Calls need the microphone and camera" else "Calls need the microphone"
            } else if (callId != null) {
                calls.join(groupId, callId, video)
            } else {
                calls.start(groupId, video, ring)
            }

            if (failure != null) {
                Toast.makeText(context, failure, Toast.LENGTH_LONG).show()
                onCancel()
            } else {
                onActive()
            }
        }
    }

    QBackground {}
}

@Composable
fun GroupIncomingCallRoute(
    autoAccept: Boolean,
    onActive: () -> Unit,
    onDone: () -> Unit,
) {
    val calls = core().groupCalls
    val context = LocalContext.current
    val call by calls.state.collectAsState()
    val requestPermissions = rememberCallPermissions()
    val current = call
    val licence = core().licence

    // Reruns only when nullness or phase changes. Any phase other than Ringing or Ended counts as
    // answered and moves on to the active route.
    LaunchedEffect(current == null, current?.phase) {
        when {
            current == null -> onDone()
            current.phase != GroupPhase.Ringing && current.phase != GroupPhase.Ended -> onActive()
        }
    }

    fun accept() {
        // Reads the live state value rather than the captured one, so a call that has already gone
        // is not accepted.
        val incoming = calls.state.value ?: return
        if (licence.expired) {
            callsBlockedToast(context)
            return
        }

        requestPermissions(incoming.video) { granted ->
            if (granted) {
                calls.accept()
                onActive()
            } else {
                Toast.makeText(context, "Allow the microphone to join calls", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    // Auto-accept fires once, and only if the call is still ringing at that moment.
    LaunchedEffect(Unit) {
        if (autoAccept && calls.state.value?.phase == GroupPhase.Ringing) {
            accept()
        }
    }

    if (current == null) {
        QBackground {}
        return
    }

    GroupIncomingCallScreen(
        groupName = current.groupName.ifBlank { "Group call" },
        callerName = current.callerName,
        video = current.video,
        onJoin = ::accept,
        onDecline = calls::decline,
        photo = current.groupPhoto,
        status = if (current.phase == GroupPhase.Ended) current.call.endReason else null,
    )
}

@Composable
fun GroupActiveCallRoute(
    onDone: () -> Unit,
    onMinimise: () -> Unit,
) {
    val calls = core().groupCalls
    val call by calls.state.collectAsState()
    val current = call

    LaunchedEffect(current == null) {
        if (current == null) onDone()
    }

    // Back minimises only while the call is live; otherwise default back handling applies.
    BackHandler(enabled = current?.live == true, onBack = onMinimise)
    if (current == null) {
        QBackground {}
        return
    }

    GroupInCallScreen(
        call = current,
        controls = calls,
        video = rememberTileVideo(),
        onMinimise = onMinimise,
    )
}
