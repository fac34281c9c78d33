/*
 * Lays out four About rows with dividers between them; tapping a row writes the matching Info
 * value into the shared info state, so whoever holds that state learns which item was picked.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.AboutRows(info: MutableState<Info?>) {
  // Unkeyed remember keeps the lambda from the first composition, so the row gets the same
  // callback on every recomposition.
  val onKeys = remember { { info.value = Info.Keys } }
  SettingsRow("Your keys never leave your devices", "Q Chat servers only relay encrypted data", onKeys)
  RowDivider()
  val onBuild = remember { { info.value = Info.Build } }
  SettingsRow("Build", "0.1.451 · debug", onBuild)
  RowDivider()
  val onAudit = remember { { info.value = Info.Audit } }
  SettingsRow("Audit status", "Preview — not yet independently audited", onAudit)
  RowDivider()
  val onSource = remember { { info.value = Info.Source } }
  SettingsRow("Source code", "Open source · AGPL-3.0", onSource)
}
