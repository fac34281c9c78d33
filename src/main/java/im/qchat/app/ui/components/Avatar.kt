package im.qchat.app.ui.components

import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.theme.Brand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Process-wide cache of decoded avatar photos, capped at 8 MiB of pixels.
// Keyed by path AND target size so a large render doesn't serve a small copy.
private val photoCache = object : LruCache<String, ImageBitmap>(8 * 1024 * 1024) {
    // Cost is counted in bytes at 4 per pixel, the same unit as the 8 MiB cap, so one 512×512
    // photo weighs 1 MiB and about eight fit.
    override fun sizeOf(key: String, value: ImageBitmap) = value.width * value.height * 4
}

/** Initials of a name or handle: first + second word's initial ("Anna Lee" → "AL").
 *
 * A leading "@" of a handle is dropped before splitting ("@anna" → "A"). */
fun avatarInitials(name: String): String {
    // Splits on whitespace, dot, underscore and hyphen. The filter drops the empty pieces that
    // leading or doubled separators leave, so "@anna.lee" gives "AL".
    val parts = name.removePrefix("@").split(Regex("[\\s._-]+")).filter { it.isNotEmpty() }
    // An empty or separator-only name gives "?".
    val a = parts.getOrNull(0)?.take(1) ?: "?"
    val b = if (parts.size > 1) parts[1].take(1) else ""
    return (a + b).uppercase()
}

/** Decodes the photo at [path] to at most [maxPx], upright, going through the shared cache. */
fun decodePhoto(path: String, maxPx: Int): ImageBitmap? {
    val key = "$path@$maxPx"
    photoCache.get(key)?.let { return it }
    // A failed decode returns null and is not cached, so the next call tries the file again.
    val bitmap = decodeUpright(path, maxPx, square = true)?.asImageBitmap() ?: return null
    photoCache.put(key, bitmap)
    return bitmap
}

/** The cached photo right away when there is one, otherwise decoded on IO. */
@Composable
fun rememberPhoto(path: String?, maxPx: Int): ImageBitmap? {
    // Seeding from the cache lets a photo that is already decoded show on the first frame instead
    // of the initials. A new path or size restarts the producer.
    val image by produceState(
        initialValue = path?.let { photoCache.get("$it@$maxPx") },
        path,
        maxPx,
    ) {
        // Decoding stays off the main thread. A null path yields null, so the initials show.
        value = path?.let { withContext(Dispatchers.IO) { decodePhoto(it, maxPx) } }
    }
    return image
}

/** A user / chat participant avatar: the initial + a hairline ring on a quiet surface.
 *  When [imagePath] is set the photo is shown instead: until the bitmap
 *  decodes — and forever if the file is gone — the initial shows, so the
 *  avatar is never blank. */
@Composable
fun Avatar(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    online: Boolean = false,
    glow: Boolean = false,
    imagePath: String? = null,
    // The official account: a knot instead of an initial or photo.
    official: Boolean = false,
) {
    // Decode to a size bucket at or just above the on-screen pixel size.
    val initialSize = with(LocalDensity.current) { (size * 0.36f).toSp() }
    val sizePx = with(LocalDensity.current) { size.roundToPx() }
    // Sizes snap to three buckets so few cache entries exist per photo. For example, 40dp at 3x
    // density is 120px, which maps to 128, and 100dp at 3x is 300px, which maps to 512.
    val decodePx = when {
        sizePx > 256 -> 512
        sizePx > 128 -> 256
        else -> 128
    }
    val photo = rememberPhoto(if (official) null else imagePath, decodePx)
    Box(
        modifier = modifier
            .size(size)
            // The avatar is the name: one node with the display name, not a tile
            // child plus an initial child.
            .clearAndSetSemantics { contentDescription = name },
    ) {
        // Tile and the optional green dot ride separate layers: the presence
        // mark must hang OFF the rim, and the tile clips to a circle.
        Box(
            modifier = Modifier
                .size(size)
                .qGlow(CircleShape, enabled = glow)
                .clip(CircleShape)
                .background(Brand.surface),
            contentAlignment = Alignment.Center,
        ) {
            // Official wins over any photo, and the photo wins over the initials.
            if (official) {
                // A knot filling ~2/3 of the circle.
                QMark(size = size * 0.62f, color = Brand.accent)
            } else if (photo != null) {
                Image(
                    bitmap = photo,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Text(
                    text = avatarInitials(name),
                    color = Brand.soft,
                    fontSize = initialSize,
                    fontWeight = FontWeight.Light,
                    lineHeight = initialSize,
                    maxLines = 1,
                )
            }
            // Hairline ring drawn over the content.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(1.dp, if (glow) Brand.accent else Brand.accent.copy(alpha = 0.40f), CircleShape),
            )
        }
        // Presence: a small success dot seated on the avatar's BOTTOM-END rim,
        // ringed by the background so it lifts clean off any photo.
        if (online) {
            // Declared after the tile, so it draws on top and outside the tile's circular clip.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(size * 0.28f)
                    .clip(CircleShape)
                    .background(Brand.success)
                    .border(2.dp, Brand.bg, CircleShape),
            )
        }
    }
}
