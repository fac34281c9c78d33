/*
 * Lays out the area around a text field. The optional icon is pinned to the left edge, and the
 * text area's start padding widens to clear it. The placeholder shows only while the value is
 * empty. The class itself serves as the decoration function and receives the field's inner content
 * when invoked.
 */
package im.qchat.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand

// Decoration for QInput: optional leading icon, placeholder while empty, then the inner text field.
internal class QInputContent(
    private val icon: QIconDef?,
    private val value: String,
    private val placeholder: String?,
    private val singleLine: Boolean,
) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable override fun invoke(inner: @Composable () -> Unit) {
        Box(Modifier.fillMaxWidth()) {
            if (icon != null) {
                QIcon(
                    icon,
                    Modifier.align(Alignment.CenterStart).padding(start = 14.dp),
                    tint = Brand.dim,
                )
            }
            // With an icon, the 40 dp start padding keeps text clear of the icon placed at 14 dp;
            // without one, text starts at 16 dp.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = if (icon != null) 40.dp else 16.dp,
                        end = 16.dp,
                        top = 12.dp,
                        bottom = 12.dp,
                    ),
            ) {
                // The placeholder is emitted before inner() in the same Box, so the field's
                // content is stacked above it.
                if (value.isEmpty() && placeholder != null) {
                    Text(
                        text = placeholder,
                        color = Brand.dim,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        maxLines = if (singleLine) 1 else Int.MAX_VALUE,
                    )
                }
                inner()
            }
        }
    }
}
