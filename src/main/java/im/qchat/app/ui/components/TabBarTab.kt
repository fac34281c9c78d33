package im.qchat.app.ui.components

/**
 * A tab in the tab bar. [badge] is an optional count shown with the tab.
 */
data class TabBarTab(
    val id: String,
    val label: String,
    val icon: QIconDef,
    val badge: Int = 0,
)
