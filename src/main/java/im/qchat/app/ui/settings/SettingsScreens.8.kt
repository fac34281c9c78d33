package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.GlassCard
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.Snowflake
import im.qchat.app.ui.components.Spinner
import im.qchat.app.ui.theme.Brand

// Draws a glass card holding a spinner, check mark, warning icon or snowflake above a title and a text line.
@Composable
private fun StatusBlock(title: String, text: String, spinner: Boolean = false, ok: Boolean = false, failed: Boolean = false) =
    GlassCard(Modifier.fillMaxWidth(), ok) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // This 8dp and the one after the text pad the block evenly at top and bottom.
            Spacer(Modifier.height(8.dp))
            // Only one icon is drawn. If several flags are true, spinner wins over ok and ok wins
            // over failed. With all three false, the snowflake is drawn.
            if (spinner) Spinner(32.dp, strokeWidth = 3.dp)
            else if (ok) QIcon(QIcons.check, null, 32.dp, Brand.success, strokeWidth = 2.2f)
            else if (failed) QIcon(QIcons.warning, null, 32.dp, Brand.danger)
            else Snowflake(32.dp, Brand.soft)
            Spacer(Modifier.height(16.dp))
            // Both texts are centered so that wrapped lines stay under the centered icon.
            Text(title, color = Brand.text, fontSize = 18.sp, fontWeight = FontWeight.Light, textAlign = TextAlign.Center, lineHeight = 26.sp)
            Spacer(Modifier.height(8.dp))
            Text(text, color = Brand.dim, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 19.sp)
            Spacer(Modifier.height(8.dp))
        }
    }
