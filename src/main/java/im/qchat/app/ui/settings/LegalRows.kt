/*
 * Lists three legal rows with dividers between them, each passing a null subtitle; a tap stores
 * the matching Info value in the shared info state for other code to act on.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.LegalRows(info: MutableState<Info?>) {
  val onPrivacyPolicy = remember { { info.value = Info.PrivacyPolicy } }
  SettingsRow("Privacy policy", null, onPrivacyPolicy)
  RowDivider()
  val onTransparencyReport = remember { { info.value = Info.Transparency } }
  SettingsRow("Transparency report", null, onTransparencyReport)
  RowDivider()
  val onLicences = remember { { info.value = Info.Licences } }
  SettingsRow("Licences", null, onLicences)
}
