/*
 * Adds two tappable settings rows to a column, split by a divider. Each row only sets its
 * caller-owned flag to true and never resets it, so closing whatever that flag opens is up to the
 * caller.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.theme.Brand

@Composable
internal fun ColumnScope.ChatOptionRows(
    wallpaper: androidx.compose.runtime.MutableState<Boolean>,
    customOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Per-chat wallpaper and custom-notification settings.
    SecurityRow(QIcons.image, "Chat wallpaper") { wallpaper.value = true }
    // A full-width strip one dp tall in the brand line colour, used as the divider between the two
    // rows.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Brand.line))
    SecurityRow(QIcons.speaker, "Custom notifications") { customOpen.value = true }
}
