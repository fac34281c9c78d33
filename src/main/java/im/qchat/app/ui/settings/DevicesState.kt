package im.qchat.app.ui.settings

import im.qchat.app.data.devices.DeviceAllowance
import im.qchat.app.data.devices.DeviceItem

/**
 * State of the devices screen: the device list, the allowance, whether a
 * call is in flight, and the last error.
 */
data class DevicesState(
    val loading: Boolean = true,
    val devices: List<DeviceItem> = emptyList(),
    val allowance: DeviceAllowance? = null,
    val busy: Boolean = false,
    val error: String? = null,
) {
    /** The row for this very device, if the list contains it. */
    val thisDevice: DeviceItem? get() = devices.firstOrNull { it.thisDevice }

    /** Whether the add and remove controls show: only when this device holds the account key. */
    val canManage: Boolean get() = thisDevice?.holdsAccountKey == true

    /** True when the only phone left is the one asking, so unlinking blocks. */
    val lastPhone: Boolean
        get() {
            // With no row flagged as this device, unlinking is never blocked.
            val mine = thisDevice ?: return false
            if (!mine.holdsAccountKey) return false
            // The count includes this device, so a result of one means it is the only holder.
            return devices.count { it.holdsAccountKey } <= 1
        }
}
