/*
 * Turns drag gestures into a floating tile's position, kept in a caller-owned MutableState where
 * null means no stored position yet.
 */
package im.qchat.app.ui.calls.group

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectGroupFloatingDrag(
    maxX: Float,
    maxY: Float,
    offsetState: MutableState<Offset?>,
) {
    detectDragGestures { change, dragAmount ->
        change.consume()
        // Without a stored position the tile starts at the top-right corner.
        val cur = offsetState.value ?: Offset(maxX, 0f)
        // Each axis is clamped on its own: with maxX 300 and x 290, a +40 drag lands at 300.
        offsetState.value = Offset(
            x = (cur.x + dragAmount.x).coerceIn(0f, maxX),
            y = (cur.y + dragAmount.y).coerceIn(0f, maxY)
        )
    }
}
