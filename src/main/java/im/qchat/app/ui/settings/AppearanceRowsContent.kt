/*
 * Draws the bubble-style settings rows inside a caller's ColumnScope: a kind selector, a
 * corner-radius slider and a tail toggle. Each control reads the current BubbleStyle from the
 * shared State. It writes back through prefs.setBubbleStyle a copy with only its own field
 * changed, so the other fields keep their values.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.PillSelect
import im.qchat.app.ui.components.PillSize
import im.qchat.app.ui.components.QToggle
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.BubbleStyle
import kotlin.math.roundToInt

internal class AppearanceRowsContent(
    private val prefs: AppearancePrefs,
    private val bubbles: State<BubbleStyle>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        scope.apply {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Text("Bubble style", fontSize = 14.sp, lineHeight = 20.sp, color = Brand.text)
                Spacer(Modifier.height(12.dp))
                // The copy is taken from bubbles.value when the pill is clicked, so radius and
                // tail carry over when the kind changes.
                PillSelect(BUBBLE_OPTIONS, bubbles.value.kind, { prefs.setBubbleStyle(bubbles.value.copy(kind = it)) }, size = PillSize.Sm)
            }
            RowDivider()
            // The slider works in floats over MIN_RADIUS..MAX_RADIUS, and the value is rounded
            // back to whole dp, so 12.6 is stored as 13.
            LabeledSlider("Corner roundness", "${bubbles.value.radius} dp", bubbles.value.radius.toFloat(), BubbleStyle.MIN_RADIUS.toFloat()..BubbleStyle.MAX_RADIUS.toFloat(), 19, onSlider = { prefs.setBubbleStyle(bubbles.value.copy(radius = it.roundToInt())) })
            RowDivider()
            SettingsRow("Bubble tail", "The small corner on the sender's side") {
                QToggle(bubbles.value.tail, { prefs.setBubbleStyle(bubbles.value.copy(tail = it)) }, contentDescription = "Bubble tail")
            }
        }
    }
}
