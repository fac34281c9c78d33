package im.qchat.app.data.devices

import java.util.Locale

/** One signed-in device as the owner sees it. */
data class DeviceItem(
    val deviceNo: Int,
    /** Raw platform value, e.g. "android", "ios" or "web". */
    val platform: String,
    val name: String = "",
    val holdsAccountKey: Boolean,
    val thisDevice: Boolean = false,
    val lastActiveAt: Long? = null,
    val canRemove: Boolean = false,
) {
    /** Human platform label for the device list. */
    val platformLabel: String
        get() = when (platform.lowercase()) {
            "android" -> "Android"
            "ios" -> "iOS"
            "web" -> "Web"
            "" -> "Device"
            else -> platform.replaceFirstChar { it.uppercase() }
        }

    /** What to show when the owner hasn't named the device. */
    val title: String get() = name.ifBlank { "$platformLabel · Device $deviceNo" }
}
