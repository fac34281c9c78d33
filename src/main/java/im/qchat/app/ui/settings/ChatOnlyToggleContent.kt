package im.qchat.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import im.qchat.app.ui.components.QToggle

/** Toggle for whether text scaling applies to chat text only. */
private class ChatOnlyToggleContent(
    private val prefs: AppearancePrefs,
    private val chatOnly: State<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading chatOnly.value here recomposes the toggle when the setting changes, and each
        // flip goes straight to the prefs.
        QToggle(chatOnly.value, prefs::setScaleChatOnly, contentDescription = "Chat text only")
    }
}
