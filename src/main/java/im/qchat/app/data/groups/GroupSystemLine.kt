package im.qchat.app.data.groups

/** A group system message; account ids are hex. */
sealed class GroupSystemLine {
    data class Created(val actor: String) : GroupSystemLine()
    data class Added(val actor: String, val accounts: List<String>) : GroupSystemLine()
    data class Removed(val actor: String, val accounts: List<String>) : GroupSystemLine()
    data class Left(val account: String) : GroupSystemLine()
    data class RoleChanged(val actor: String, val account: String, val admin: Boolean) : GroupSystemLine()
    data class TitleChanged(val actor: String, val title: String) : GroupSystemLine()
    data class DescriptionChanged(val actor: String) : GroupSystemLine()
    data class PhotoChanged(val actor: String) : GroupSystemLine()
    data class SettingsChanged(val actor: String) : GroupSystemLine()
    data class TimerChanged(val actor: String, val seconds: UInt) : GroupSystemLine()
    data class DevicesChanged(val account: String) : GroupSystemLine()
    data class YouWereRemoved(val actor: String) : GroupSystemLine()
    data class Moved(val to: String) : GroupSystemLine()
}
