/*
 * Shared Compose pieces drawn in Brand colors: a small uppercase heading led by a snowflake, a
 * title with an optional subtitle, and a centered large snowflake above a caption. None holds
 * state; callers pass everything in, including the rotation angle.
 */
package im.qchat.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.qFont

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Snowflake(size = 12.dp, color = Brand.soft)
        // Letter spacing in em scales with font size, so at 11.sp the 0.3.em gap is 3.3.sp between
        // letters.
        Text(text.uppercase(), color = Brand.soft, style = qFont(TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.3.em, lineHeight = 16.sp)))
    }
}

@Composable
fun Title(text: String, subtitle: String? = null) {
    // Title has no container of its own, so its texts stack according to whatever layout the
    // caller places it in.
    Text(text, color = Brand.text, fontSize = 30.sp, fontWeight = FontWeight.Light)
    // A null subtitle drops the spacer as well, leaving no gap under the title.
    if (subtitle != null) {
        Spacer(Modifier.height(8.dp))
        Text(subtitle, color = Brand.dim, fontSize = 15.sp, lineHeight = 21.sp)
    }
}

@Composable
fun Freezing(text: String, angle: Float) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The angle is applied as a plain rotation on each recomposition; any animation has to
        // come from the caller.
        Snowflake(size = 96.dp, color = Brand.soft, modifier = Modifier.rotate(angle), glow = true)
        Spacer(Modifier.height(28.dp))
        Text(text, color = Brand.text, fontSize = 18.sp, fontWeight = FontWeight.Light)
    }
}
