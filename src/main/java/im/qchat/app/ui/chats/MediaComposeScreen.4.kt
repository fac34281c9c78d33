package im.qchat.app.ui.chats

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import im.qchat.app.ui.components.ZoomableImage
import im.qchat.app.ui.core
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun MediaPage(item: PickedMedia, active: Boolean) {
    if (item.isVideo) {
        val player = rememberUriVideoPlayer(item.uri)
        // Pause when swiped away so it doesn't keep playing off-screen.
        LaunchedEffect(active) { if (!active) player.pause() }
        VideoSurface(player, Modifier.fillMaxSize())
    } else {
        val context = LocalContext.current
        // Reloads when the URI changes. Nothing is drawn while the value is null.
        val bmp by produceState<ImageBitmap?>(null, item.uri) {
            // Decoding stays off the main thread.
            value = withContext(Dispatchers.IO) { loadImage(context, item.uri) }
        }
        bmp?.let { ZoomableImage(it, "Photo to send") }
    }
}

/** Remembers a preview video player for a picked content URI. */
@Composable
private fun rememberUriVideoPlayer(uri: Uri): ExoPlayer {
    val context = LocalContext.current
    val player = remember(uri) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            repeatMode = Player.REPEAT_MODE_OFF
            // Buffers on prepare() below but waits for the user to start playback.
            playWhenReady = false
            prepare()
        }
    }
    // Keyed like remember: a new URI releases the old player, and leaving composition releases the
    // current one.
    DisposableEffect(player) { onDispose { player.release() } }

    // Pause the preview whenever the call state changes.
    val core = core()
    LaunchedEffect(player) {
        // Every emission pauses, and nothing resumes playback afterwards.
        core.calls.state.collect { player.pause() }
    }
    return player
}
