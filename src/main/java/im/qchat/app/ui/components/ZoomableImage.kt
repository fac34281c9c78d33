package im.qchat.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize

/**
 * A full-screen photo that pinch-zooms (1×–5×) and pans while zoomed; a double tap toggles 2.5×
 * and back. [onZoomChange] reports whether the image is zoomed in (so a pager can stop paging),
 * [onTap] a single tap.
 */
@Composable
fun ZoomableImage(
    bitmap: ImageBitmap,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    onZoomChange: (Boolean) -> Unit = {},
    onTap: () -> Unit = {},
) {
    var scale by remember(bitmap) { mutableFloatStateOf(1f) }
    var offset by remember(bitmap) { mutableStateOf(Offset.Zero) }
    fun zoomTo(s: Float, pan: Offset) {
        val was = scale > 1f
        scale = s.coerceIn(1f, 5f)
        // Back at 1× the image recentres.
        offset = if (scale == 1f) Offset.Zero else pan
        if (was != scale > 1f) onZoomChange(scale > 1f)
    }
    var box by remember { mutableStateOf(IntSize.Zero) }
    val gestures = rememberTransformableState { zoom, pan, _ ->
        // Panning is limited to the overflow of the scaled image.
        val s = (scale * zoom).coerceIn(1f, 5f)
        val maxX = box.width * (s - 1f) / 2f
        val maxY = box.height * (s - 1f) / 2f
        val next = offset + pan
        zoomTo(s, Offset(next.x.coerceIn(-maxX, maxX), next.y.coerceIn(-maxY, maxY)))
    }
    Image(
        bitmap = bitmap,
        contentDescription = contentDescription,
        contentScale = ContentScale.Fit,
        modifier = modifier
            .fillMaxSize()
            .pointerInput(bitmap) {
                detectTapGestures(
                    onTap = { onTap() },
                    onDoubleTap = { zoomTo(if (scale > 1f) 1f else 2.5f, Offset.Zero) },
                )
            }
            .onSizeChanged { box = it }
            // At 1× a one-finger drag is left to a pager around the image; pinches are always the image's.
            .transformable(gestures, canPan = { scale > 1f })
            .graphicsLayer {
                scaleX = scale; scaleY = scale
                translationX = offset.x; translationY = offset.y
            },
    )
}
