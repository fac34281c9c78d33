package im.qchat.app.ui.chats

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Size
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.decodeUpright
import im.qchat.core.formatVoiceDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tile for a picked item: its thumbnail, loaded off the main thread, and a badge for videos. */
@Composable
fun MediaThumb(item: PickedMedia, modifier: Modifier = Modifier, px: Int = 256) {
    val ctx = LocalContext.current
    // Keyed on the URI, so the load restarts when the tile's item changes; until it finishes the
    // value is null and only the tinted box shows.
    val img by produceState<ImageBitmap?>(null, item.uri) {
        value = withContext(Dispatchers.IO) { uriThumbnail(ctx, item.uri, item.mimeType, px)?.asImageBitmap() }
    }
    Box(modifier.background(Color.White.copy(alpha = 0.08f)), contentAlignment = Alignment.Center) {
        img?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        if (item.isVideo) {
            VideoBadge(item.durationMs, Modifier.align(Alignment.BottomStart))
        }
    }
}

/** Play glyph plus the clip length, bottom-left of a video tile. */
@Composable
fun VideoBadge(durationMs: Long, modifier: Modifier = Modifier) {
    Row(
        modifier
            .padding(4.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        QIcon(VoiceIcons.play, size = 9.dp, tint = Color.White, strokeWidth = 2.5f)
        // A zero or negative duration shows only the play glyph, with no time text.
        if (durationMs > 0L) {
            // Clamping keeps toUInt from wrapping: 5,000,000,000 ms exceeds UInt.MAX_VALUE
            // (4,294,967,295), so it shows as the maximum instead of a small wrapped value.
            val clamped = durationMs.coerceIn(0L, UInt.MAX_VALUE.toLong()).toUInt()
            Text(
                formatVoiceDuration(clamped),
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 12.sp,
            )
        }
    }
}

/**
 * Thumbnail for [uri]. `file://` URIs go through [thumbnailOfFile]; anything else
 * tries the content resolver's thumbnail first, then a video frame or a
 * downscaled decode. Returns null on any failure so callers can keep a placeholder.
 */
fun uriThumbnail(context: Context, uri: Uri, type: String, px: Int): Bitmap? = if (uri.scheme == "file") {
    // A file URI without a path yields null.
    uri.path?.let { thumbnailOfFile(it, type, px) }
} else {
    val resolver = context.contentResolver
    // ContentResolver.loadThumbnail exists only from API 29; earlier versions go straight to the
    // fallback.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        runCatching { resolver.loadThumbnail(uri, Size(px, px), null) }.getOrNull()
    } else {
        null
    } ?: runCatching {
        if (type.startsWith("video/")) {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(context, uri)
                    // OPTION_CLOSEST_SYNC takes the nearest keyframe, so no frames between
                    // keyframes are decoded.
                    getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } finally {
                    // A failing release must not replace the frame already returned or the
                    // exception already thrown.
                    runCatching { release() }
                }
            }
        } else {
            decodeUpright(context, uri, px, hq = true)
        }
    }.getOrNull()
}
