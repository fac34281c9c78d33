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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.PillSelect
import im.qchat.app.ui.components.PillSize
import im.qchat.app.ui.components.QToggle
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QTextScales
import kotlin.math.roundToInt

/**
 * Text-size slider, weight selector, and the chat-only toggle of the
 * Settings → Appearance card.
 */
@Composable
internal fun ColumnScope.AppearanceScreenColumnContent(
    prefs: AppearancePrefs,
    scale: State<Float>,
    weight: State<String>,
    chatOnly: State<Boolean>,
) {
    // The thumb position is an index into QTextScales. A scale not in the list gives indexOf -1,
    // which is clamped so the thumb sits at the first stop. With five scales the range is 0..4,
    // and steps = 3 interior stops, so every index is a stop. The label shows the scale itself, so
    // 1.15 reads "115 %".
    LabeledSlider(
        label = "Text size",
        value = "${(scale.value * 100).roundToInt()} %",
        sliderValue = QTextScales.indexOf(scale.value).coerceAtLeast(0).toFloat(),
        valueRange = 0f..(QTextScales.size - 1).toFloat(),
        steps = QTextScales.size - 2,
        leading = { Text("A", color = Brand.text, fontSize = 12.sp) },
        trailing = { Text("A", color = Brand.text, fontSize = 18.sp) },
        // The slider moves over indices into QTextScales, not over the scales themselves.
        onSlider = remember(prefs) { { raw: Float -> prefs.setTextScale(QTextScales[raw.roundToInt().coerceIn(0, QTextScales.size - 1)]) } },
    )
    RowDivider()
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text("Weight", color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(12.dp))
        // Remembered per prefs so recomposition keeps the same callback reference.
        PillSelect(options = WEIGHT_OPTIONS, value = weight.value, onChange = remember(prefs) { prefs::setFontWeight }, size = PillSize.Sm)
    }
    RowDivider()
    SettingsRow("Chat text only", "Size and weight change only messages and the composer") {
        QToggle(checked = chatOnly.value, onCheckedChange = { prefs.setScaleChatOnly(it) })
    }
}
