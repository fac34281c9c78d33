package im.qchat.app.ui.chats

import im.qchat.app.data.groups.GroupSystemLine

/** Open the group this one moved to. */
internal class OpenMovedGroupAction(
    private val onOpenGroup: (String) -> Unit,
    private val line: GroupSystemLine,
) : () -> Unit {
    override fun invoke() {
        // The cast throws unless line is a Moved line.
        onOpenGroup((line as GroupSystemLine.Moved).to)
    }
}
