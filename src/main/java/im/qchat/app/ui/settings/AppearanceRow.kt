/*
 * Shows one Appearance row whose tap sets the shared appearance flag to true, and keying remember
 * on that state rebuilds the lambda when a different state object is passed.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.AppearanceRow(appearance: MutableState<Boolean>) {
  val onAppearance = remember(appearance) { { appearance.value = true } }
  SettingsRow("Appearance", "Theme, chat wallpaper, text and app icon", onAppearance)
}
