package im.qchat.app.ui.chats

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.decodeUpright

// ---- thumbnail of a file path: first video frame, or a decoded image ----------
// Returns null when anything fails.
private fun thumbnailOfFile(path: String, type: String, px: Int): android.graphics.Bitmap? =
    runCatching {
        // px only limits the image decode; a video frame comes back at its full size.
        if (type.startsWith("video/")) {
            val mmr = android.media.MediaMetadataRetriever()
            // The frame nearest time 0 is taken from a sync (key) frame, so it may come from
            // slightly after the start. A null frame passes through as null. release runs even
            // when setDataSource throws, and a failing release is swallowed so it cannot replace
            // the result.
            try { mmr.setDataSource(path); mmr.getFrameAtTime(0, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC) }
            finally { runCatching { mmr.release() } }
        } else {
            // EXIF-correct decode, falling back to a plain decode of the file.
            decodeUpright(path, px, allowTiledMpf = true) ?: android.graphics.BitmapFactory.decodeFile(path)
        }
    }.getOrNull()

// ---- demo preview -----------------------------------------------------------

@Composable
private fun MediaComposeSample(viewOnce: Boolean) {
    // Three placeholder "media" tiles — coloured boxes stand in for real photos.
    val fake = listOf(
        PickedMedia(Uri.parse("content://preview/1"), "image/jpeg"),
        PickedMedia(Uri.parse("content://preview/2"), "video/mp4", 14_000),
        PickedMedia(Uri.parse("content://preview/3"), "image/jpeg"),
    )
    // Colours pair with the sample items by position. Tiles find theirs through fake.indexOf, so a
    // fourth item without a colour would throw.
    val palette = listOf(Color(0xFF1E3A5F), Color(0xFF3B1E4F), Color(0xFF1F4D3A))
    Box(Modifier.size(380.dp, 720.dp)) {
        MediaComposeLayout(
            fake,
            "Alice",
            {},
            {},
            {},
            { _, _, _ -> },
            viewOnce,
            tile = { item, _ ->
                Box(
                    Modifier.fillMaxSize().background(palette[fake.indexOf(item)]),
                    contentAlignment = Alignment.Center,
                ) {
                    QIcon(if (item.isVideo) QIcons.video else QIcons.image,
                        size = 64.dp, tint = Color.White.copy(alpha = 0.4f))
                }
            },
            content = { item, modifier ->
                Box(modifier.background(palette[fake.indexOf(item)])) {
                    if (item.isVideo) VideoBadge(item.durationMs, Modifier.align(Alignment.BottomStart))
                }
            },
        )
    }
}
