/*
 * Renders a call's video track inside Compose and works out which runtime permissions a call
 * needs. VideoView builds one SurfaceViewRenderer per EGL base, attaches it as a sink of the
 * track, and detaches or releases it when the composition leaves or its keys change.
 * rememberCallPermissions requests only the entries of callPermissions that are still missing. It
 * holds the caller's callback until the system dialog returns, then reports whether the mic, and
 * the camera for video, are granted.
 */
package im.qchat.app.ui.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoTrack

@Composable
fun VideoView(
    track: VideoTrack,
    egl: EglBase,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    overlay: Boolean = false,
) {
    val ctx = LocalContext.current
    // Keyed on egl only, so a new track or a changed overlay flag reuses the same renderer;
    // overlay is read only when the renderer is first built.
    val renderer = remember(egl) {
        SurfaceViewRenderer(ctx).apply {
            init(egl.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            setEnableHardwareScaler(true)
            if (overlay) {
                setZOrderMediaOverlay(true)
            }
        }
    }
    // Keyed on the renderer alone, so switching tracks only removes the sink in the next effect
    // without releasing the renderer.
    DisposableEffect(renderer) { onDispose { renderer.release() } }
    DisposableEffect(track, renderer) {
        // runCatching stops a throwing addSink or removeSink from propagating out of the effect.
        runCatching { track.addSink(renderer) }
        onDispose { runCatching { track.removeSink(renderer) } }
    }
    AndroidView(
        factory = { renderer },
        modifier = modifier,
        update = { it.setMirror(mirror) },
    )
}

/// Mic always; camera only for video calls; bluetooth connect on Android 12+, notifications on Android 13+.
fun callPermissions(video: Boolean): Array<String> = buildList {
    add(Manifest.permission.RECORD_AUDIO)
    if (video) add(Manifest.permission.CAMERA)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
}.toTypedArray()

/// Requests the missing call permissions, then invokes the callback with whether
/// mic (+ cam for video) is granted.
@Composable
fun rememberCallPermissions(): (video: Boolean, onResult: (Boolean) -> Unit) -> Unit {
    val ctx = LocalContext.current
    // A one-slot array shares the pending request between the launcher result and the returned
    // lambda without triggering recomposition; a second request made before the result arrives
    // overwrites the first callback.
    val pending = remember { arrayOfNulls<Pair<Boolean, (Boolean) -> Unit>>(1) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        val (video, cb) = pending[0] ?: return@rememberLauncherForActivityResult
        pending[0] = null
        cb(essentialsGranted(ctx, video))
    }
    return remember(pending, launcher) {
        { video, cb ->
            val missing = callPermissions(video).filterNot { ctx.hasPermission(it) }
            // Example: a video call on Android 13 with mic and camera granted but notifications
            // denied leaves only POST_NOTIFICATIONS missing, so the dialog opens, yet the callback
            // still gets true.
            if (missing.isEmpty()) cb(true)
            else {
                pending[0] = video to cb
                launcher.launch(missing.toTypedArray())
            }
        }
    }
}

private fun Context.hasPermission(p: String): Boolean =
    ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

private fun essentialsGranted(ctx: Context, video: Boolean): Boolean =
    ctx.hasPermission(Manifest.permission.RECORD_AUDIO) &&
        (!video || ctx.hasPermission(Manifest.permission.CAMERA))
