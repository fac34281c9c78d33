package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import im.qchat.app.data.groups.GroupDetails
import im.qchat.app.ui.groups.GroupPerson
import im.qchat.core.CallLogEntry
import im.qchat.core.Conversation
import im.qchat.core.ConversationId
import im.qchat.core.GroupCallRecord
import im.qchat.core.Message
import kotlin.ULong

/**
 * Sets the mute deadline for the conversation named by key, then refreshes every screen state
 * through reload, whether or not the mute succeeded.
 */
internal suspend fun conversationScreenMuteAndReload(
    core: Core,
    key: String,
    until: ULong,
    errorState: MutableState<String?>,
    isGroup: Boolean,
    groupState: MutableState<GroupDetails?>,
    target: ConversationId,
    messagesState: MutableState<List<Message>>,
    peopleState: MutableState<Map<String, GroupPerson>>,
    peer: ByteArray?,
    groupCallLogState: MutableState<List<GroupCallRecord>>,
    convState: MutableState<Conversation?>,
    callLogState: MutableState<List<CallLogEntry>>,
    loadedState: MutableState<Boolean>,
) {
    // A failed mute is only reported; the screen is reloaded either way.
    try { core.groups.setMuted(key, until) } catch (e: Throwable) { errorState.value = e.describeError() }
    // This runs only after setMuted has returned or thrown, so the reload reads state after the
    // mute attempt.
    reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
}
