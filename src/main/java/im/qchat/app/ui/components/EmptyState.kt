/*
 * Renders a centered empty-state column: a dimmed Q mark, a message, an optional hint and an
 * optional action slot. The hint is pulled upward by a custom layout modifier, so it sits closer
 * to the message than the column's normal 12 dp spacing.
 */
package im.qchat.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand

/**
 * 上移内容 [by]，并把占用的高度减去同样的量（不小于 0）。
 */
fun Modifier.negativeTopMargin(by: Dp): Modifier = layout { measurable, constraints ->
    val p = measurable.measure(constraints)
    val shift = by.roundToPx()
    // The reported height shrinks by the shift, so parents reserve less space. For example, with 6
    // dp at density 2, shift is 12 px, and a 32 px hint reports 20 px. If the shift exceeds the
    // height, it reports 0.
    layout(p.width, (p.height - shift).coerceAtLeast(0)) {
        p.place(0, -shift)
    }
}

/**
 * 通用空态组件：
 *   - Q 标记（缩小，低对比度）
 *   - 居中标题，可选一行提示
 *   - 可选主操作
 */
@Composable
fun EmptyState(
    message: String,
    modifier: Modifier = Modifier,
    hint: String? = null,
    action: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = modifier.padding(horizontal = 24.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        QMark(size = 40.dp, color = Brand.dim.copy(alpha = 0.6f))
        Text(
            text = message,
            color = Brand.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
        // Because of the 6 dp pull-up, the gap between message and hint is about 6 dp instead of
        // 12.
        if (hint != null) {
            Text(
                text = hint,
                color = Brand.dim,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
                modifier = Modifier.negativeTopMargin(6.dp),
            )
        }
        if (action != null) {
            // This top padding adds to the 12 dp spacing, giving about 20 dp above the action.
            Box(modifier = Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
                action()
            }
        }
    }
}
