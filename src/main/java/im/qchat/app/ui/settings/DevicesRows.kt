/*
 * Builds the Devices row, whose subtitle sums up the loaded device list against any licence cap,
 * then a divider and a Link new device button; both taps go to the caller's callbacks.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcons
import im.qchat.core.Device
import im.qchat.core.License

@Composable
internal fun ColumnScope.DevicesRows(onDevices: () -> Unit, devices: MutableState<List<Device>?>, license: MutableState<License?>, onLinkDevice: () -> Unit) {
  val list = devices.value
  // The device flagged as the current one, or null when none is flagged or the list has not
  // loaded.
  val here = list?.firstOrNull { it.thisDevice }
  // For example, 2 devices with maxDevices 5 give "2 of 5 devices · This <platform> device"; with
  // no licence or a cap of 0, 1 device gives "1 device" and 0 gives "0 devices".
  val sub = when {
    list == null -> "Loading…"
    // A licence with a positive device cap shows usage against that cap
    (license.value?.maxDevices ?: 0) > 0 -> "${list.size} of ${license.value!!.maxDevices} devices" + if (here != null) " · This ${platformName(here.platform)} device" else ""
    else -> "${list.size} device" + if (list.size == 1) "" else "s"
  }
  SettingsRow("Devices", sub, onDevices)
  RowDivider()
  Box(Modifier.fillMaxWidth().padding(12.dp)) {
    QButton(text = "Link new device", onClick = onLinkDevice, kind = QButtonKind.Ghost, size = QButtonSize.Md, icon = QIcons.qr)
  }
}
