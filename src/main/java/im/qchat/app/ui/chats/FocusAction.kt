/*
 * Label, icon and click callback for one menu entry; danger defaults to false.
 */
package im.qchat.app.ui.chats

import im.qchat.app.ui.components.QIconDef

class FocusAction(
    val label: String,
    val icon: QIconDef,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)
