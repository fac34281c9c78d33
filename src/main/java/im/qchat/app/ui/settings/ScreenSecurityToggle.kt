/*
 * Renders the screen security switch from the given boolean state and passes every change straight
 * to prefs.setScreenSecurity.
 */
package im.qchat.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ScreenSecurityToggle(
    private val prefs: AppPrefs,
    private val screen: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Toggle(
            screen.value,
            "Screen security",
            onChange = prefs::setScreenSecurity,
        )
    }
}
