/*
 * Renders the body of the sheet that confirms deleting one chat message, with a delete-for-me
 * button, an optional delete-for-everyone button and a cancel button. The class holds the message,
 * the group details and many pieces of Compose state shared with the chat screen. Each delete
 * button first clears deleting and any reply or edit tied to the message. It then launches a
 * coroutine in the given scope that calls deleteMessageForMe or deleteMessageForEveryone with all
 * of that state. The explanatory text depends on whether an admin is removing someone else's
 * message, whether delete-for-everyone applies, and whether the chat is a group.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.qchat.app.data.Core
import im.qchat.app.data.groups.GroupDetails
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.groups.GroupPerson
import im.qchat.app.ui.theme.Brand
import im.qchat.core.CallLogEntry
import im.qchat.core.Conversation
import im.qchat.core.ConversationId
import im.qchat.core.GroupCallRecord
import im.qchat.core.Message
import im.qchat.core.MessageKind

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState fields belong to the caller, so every write here changes what the chat screen
 * shows; the other values are passed unchanged to the delete helpers.
 */
internal class DeleteMessageSheetContent(
    private val msg: Message?,
    private val isGroup: Boolean,
    private val g: GroupDetails?,
    private val title: String,
    private val scope: CoroutineScope,
    private val core: Core,
    private val key: String,
    private val target: ConversationId,
    private val peer: ByteArray,
    private val deleting: MutableState<Message?>,
    private val replyTo: MutableState<Message?>,
    private val editing: MutableState<Message?>,
    private val draft: MutableState<String>,
    private val error: MutableState<String?>,
    private val group: MutableState<GroupDetails?>,
    private val messages: MutableState<List<Message>>,
    private val people: MutableState<Map<String, GroupPerson>>,
    private val groupCallLog: MutableState<List<GroupCallRecord>>,
    private val conv: MutableState<Conversation?>,
    private val callLog: MutableState<List<CallLogEntry>>,
    private val loaded: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        // With no message pending, the sheet draws nothing.
        val msg = msg ?: return
        // Remove for EVERYONE — mine: own text messages within the
        // delete-for-everyone window (48h). Admin: others' text messages,
        // only while they're active in the group.
        val canDeleteEveryone = run {
            // sentAt is compared in milliseconds against the wall clock; 172,800,000 is 48 ×
            // 3,600,000, so a message sent 49 hours ago fails this check.
            val mine = msg.outgoing && !msg.deleted && msg.kind == MessageKind.TEXT &&
                System.currentTimeMillis() - msg.sentAt.toLong() < 172_800_000L
            // The admin path has no time limit and requires the admin to still be active in the
            // group, with g checked for null first.
            val adminRemove = isGroup && g != null && g.amAdmin &&
                g.active && !msg.outgoing && !msg.deleted &&
                msg.kind == MessageKind.TEXT
            adminRemove || mine
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // This repeats the admin condition exactly, so it is true only when adminRemove was
            // true above and canDeleteEveryone is then also true.
            val removesFromGroup = run {
                val adminRemove = isGroup && g != null && g.amAdmin &&
                    g.active && !msg.outgoing && !msg.deleted &&
                    msg.kind == MessageKind.TEXT
                adminRemove
            }
            // The first matching branch wins: an admin removing another member's message gets the
            // admin text, even though the next branch would also match.
            Text(
                when {
                    removesFromGroup ->
                        "As an admin you can remove it for everyone; members see “Removed by an admin”."
                    canDeleteEveryone && isGroup ->
                        "Delete for me removes it from your devices only. Delete for everyone removes it for the whole group."
                    canDeleteEveryone ->
                        "Delete for me removes it from your devices only. Delete for everyone removes it for $title too."
                    isGroup ->
                        "This removes the message from your devices only. Everyone else keeps their copy."
                    else ->
                        "This removes the message from your devices only. $title keeps their copy."
                },
                color = Brand.dim,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(bottom = 4.dp)
            )
            // Clearing deleting closes the sheet at once, before the asynchronous delete runs.
            QButton("Delete for me", onClick = {
                deleting.value = null
                // Clear any reply/edit state tied to the message.
                if (replyTo.value?.id == msg.id) replyTo.value = null
                if (editing.value?.id == msg.id) {
                    editing.value = null
                    // The draft is emptied so the text of the message being edited does not stay
                    // in the composer once the message is gone.
                    draft.value = ""
                }
                scope.launch {
                    deleteMessageForMe(core, msg, error, isGroup, key, group, target,
                        messages, people, peer, groupCallLog, conv, callLog, loaded)
                }
            }, kind = QButtonKind.Danger, size = QButtonSize.Md)
            // Without this button the sheet offers only delete-for-me and cancel; its click steps
            // match the button above except for the helper it calls.
            if (canDeleteEveryone) QButton("Delete for everyone", onClick = {
                deleting.value = null
                if (replyTo.value?.id == msg.id) replyTo.value = null
                if (editing.value?.id == msg.id) {
                    editing.value = null
                    draft.value = ""
                }
                scope.launch {
                    deleteMessageForEveryone(core, msg, error, isGroup, key, group, target,
                        messages, people, peer, groupCallLog, conv, callLog, loaded)
                }
            }, kind = QButtonKind.Danger, size = QButtonSize.Md)
            // Cancel only closes the sheet and leaves reply, edit and draft state as they were.
            QButton("Cancel", onClick = { deleting.value = null },
                kind = QButtonKind.Ghost, size = QButtonSize.Md)
        }
    }
}
