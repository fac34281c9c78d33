package im.qchat.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Настраиваемый стиль сообщений. [kind] — базовый рендер пузыря, [radius] — скругление,
 * [tail] — один «хвостик» (меньшее скругление нижнего угла пузыря).
 */
data class BubbleStyle(
    val kind: String = GLASS,
    val radius: Int = 18,
    val tail: Boolean = true,
) {
    /** Форма пузыря; [own] – свой ли это пузырь (хвостик по другую сторону). */
    fun shape(own: Boolean): RoundedCornerShape {
        // Corner arguments run topStart, topEnd, bottomEnd, bottomStart, so only the third or
        // fourth corner gets the tail.
        val r = radius.dp
        // The tail corner is capped at 6 dp. Radius 18 gives 6, and radius 4 stays 4, so it is
        // never rounder than the other corners.
        val small = if (tail) minOf(radius, 6).dp else r
        return if (own) {
            RoundedCornerShape(r, r, small, r)   // хвостик снизу-справа
        } else {
            RoundedCornerShape(r, r, r, small)   // хвостик снизу-слева
        }
    }

    companion object {
        const val GLASS = "glass"
        const val SOLID = "solid"
        const val OUTLINE = "outline"

        const val MIN_RADIUS = 4
        const val MAX_RADIUS = 24
    }
}
