/*
 * Draws one settings-list row: a full-width clickable Row that tells accessibility services it is
 * a button, holding a tinted icon, a label and an end mark chosen by the Trailing value.
 */
package im.qchat.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand

/** What sits at the end of a [SettingsRow]. */
enum class Trailing { None, Chevron }

/** A tappable card row: an accent-tinted [icon], the [label], and the [trailing] mark. */
@Composable
fun SettingsRow(icon: QIconDef, label: String, trailing: Trailing, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QIcon(icon, size = 18.dp, tint = Brand.soft)
        // The weight(1f) gives the label all the width the icon and mark leave free, so the
        // chevron stays at the row's end however short the label is and a long label wraps instead
        // of pushing the chevron out.
        Text(label, Modifier.weight(1f), color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
        // Trailing.None draws nothing here, so the weighted label still runs to the padding edge.
        if (trailing == Trailing.Chevron) Text("›", color = Brand.dim, fontSize = 16.sp, lineHeight = 24.sp)
    }
}
