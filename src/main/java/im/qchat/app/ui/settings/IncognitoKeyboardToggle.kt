/*
 * Renders the incognito keyboard switch from the given boolean state and passes every change
 * straight to prefs.setIncognitoKeyboard.
 */
package im.qchat.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class IncognitoKeyboardToggle(
    private val prefs: AppPrefs,
    private val keyboard: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Toggle(
            keyboard.value,
            "Incognito keyboard",
            onChange = prefs::setIncognitoKeyboard,
        )
    }
}
