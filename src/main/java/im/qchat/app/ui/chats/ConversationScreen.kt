package im.qchat.app.ui.chats

import android.content.Context
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import im.qchat.app.call.GroupCallUi
import im.qchat.app.data.Core
import im.qchat.app.data.groups.GroupDetails
import im.qchat.app.ui.components.StickerDef
import im.qchat.app.ui.core
import im.qchat.app.ui.groups.GroupPerson
import im.qchat.app.ui.groups.groupPeople
import im.qchat.app.ui.hex
import im.qchat.app.ui.settings.AppPrefs
import im.qchat.app.ui.settings.licenceReadOnly
import im.qchat.core.CallLogEntry
import im.qchat.core.ConnectionState
import im.qchat.core.Conversation
import im.qchat.core.ConversationId
import im.qchat.core.GroupCallInfo
import im.qchat.core.GroupCallRecord
import im.qchat.core.Message
import im.qchat.core.QEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Reactions offered in the long-press bar. */
internal val ReactionSet = listOf("❤️", "👍", "😂", "😮", "😢", "🙏")

/** Messages read per load. */
private const val MESSAGE_WINDOW = 500u

/** Call records shown in the flow. */
private const val CALL_WINDOW = 50u

/**
 * A conversation: a 1:1 chat with [peer], or the group [peer] when [isGroup]. Holds the screen's
 * state, loads it and reloads it on this conversation's events, and hands it all to
 * [ConversationScreenInner] through [ConversationScreenBody].
 */
@Composable
fun ConversationScreen(
    peer: ByteArray,
    peerNameHint: String? = null,
    onBack: () -> Unit,
    onOpenContact: () -> Unit,
    onCall: (Boolean) -> Unit = {},
    isGroup: Boolean = false,
    onOpen1to1: (String) -> Unit = {},
    onGroupCreated: (String) -> Unit = {},
    callNav: GroupCallNav? = null,
) {
    val context = LocalContext.current
    val core = core()
    val scope = rememberCoroutineScope()
    val key = peer.hex()
    val target: ConversationId = remember(key, isGroup) {
        if (isGroup) ConversationId.Group(peer) else ConversationId.Peer(peer)
    }
    val prefs = remember { AppPrefs.of(context) }

    val conv = remember(key) { mutableStateOf<Conversation?>(null) }
    val group = remember(key) { mutableStateOf<GroupDetails?>(null) }
    val messages = remember(key) { mutableStateOf<List<Message>>(emptyList()) }
    val people = remember(key) { mutableStateOf<Map<String, GroupPerson>>(emptyMap()) }
    val groupCallLog = remember(key) { mutableStateOf<List<GroupCallRecord>>(emptyList()) }
    val callLog = remember(key) { mutableStateOf<List<CallLogEntry>>(emptyList()) }
    val loaded = remember(key) { mutableStateOf(false) }
    val typing = remember(key) { mutableStateOf(false) }
    val groupTyping = remember(key) { mutableStateOf<Map<String, Long>>(emptyMap()) }
    val online = remember { mutableStateOf(runCatching { core.client.connectionState() == ConnectionState.ONLINE }.getOrDefault(false)) }
    val error = remember { mutableStateOf<String?>(null) }
    val highlight = remember { mutableStateOf<Long?>(null) }
    val editing = remember { mutableStateOf<Message?>(null) }
    val replyTo = remember { mutableStateOf<Message?>(null) }
    val viewOnceOpen = remember { mutableStateOf<Message?>(null) }
    val videoViewing = remember { mutableStateOf<Long?>(null) }
    val viewing = remember { mutableStateOf<Long?>(null) }
    val callSheet = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val unseen = remember { mutableStateOf(0) }
    val blockAsk = remember { mutableStateOf(false) }
    val blockOpen = remember { mutableStateOf(false) }
    val reporting = remember { mutableStateOf<ReportTarget?>(null) }
    val draft = remember(key) { mutableStateOf("") }
    val sendingFiles = remember { mutableStateOf(false) }
    val voiceCoach = remember { mutableStateOf(false) }
    val composerWidth = remember { mutableIntStateOf(0) }
    val attachOpen = remember { mutableStateOf(false) }
    val cameraOpen = remember { mutableStateOf(false) }
    val forwarding = remember { mutableStateOf<Message?>(null) }
    val infoFor = remember { mutableStateOf<Message?>(null) }
    val deleting = remember { mutableStateOf<Message?>(null) }
    val stickers = remember { StickerPanelState() }
    val focus = remember { MessageFocusState() }
    val fieldFocus = remember { FocusRequester() }
    val list = rememberLazyListState()
    val haptics = LocalHapticFeedback.current
    val voice = rememberVoicePlayer(messages.value)
    val rec = rememberVoiceRecordState()
    val mic = rememberMicPermission()
    val voiceHintSeen = prefs.voiceHintSeen.collectAsState()
    val readOnly = licenceReadOnly()
    val myGroupCall: State<GroupCallUi?> = core.groupCalls.state.collectAsState()
    // The list is drawn bottom-up, so the newest message is item 0.
    val atBottom = remember { derivedStateOf { list.firstVisibleItemIndex == 0 } }

    LaunchedEffect(key) {
        reload(isGroup, core, key, group, target, messages, people, peer, groupCallLog, conv, callLog, loaded)
        runCatching { core.client.markConversationRead(target) }
        launch { core.calls.historyChanged.collect(ConversationReloadCollector<Unit>(isGroup, core, key, group, target, messages, people, peer, groupCallLog, conv, callLog, loaded)) }
        core.events.collect(
            ConversationEventCollector<Unit>(
                peer, isGroup, typing, core, key, group, target, messages, people, groupCallLog, conv, callLog,
                loaded, groupTyping,
            ),
        )
    }
    LaunchedEffect(Unit) {
        core.events.collect { e ->
            if (e is QEvent.Online) online.value = true
            if (e is QEvent.Offline) online.value = false
        }
    }
    // New messages while open are read at once. At the newest (as read here, before the list lays them
    // out) it stays there; scrolled up, those that arrived since [shown] count as unseen.
    val newest = messages.value.lastOrNull()?.id
    val follow = atBottom.value
    val shown = remember(key) { mutableStateOf<Long?>(null) }
    LaunchedEffect(newest) {
        if (newest == null) return@LaunchedEffect
        if (follow) list.scrollToItem(0) else unseen.value += messages.value.size - 1 - messages.value.indexOfLast { it.id == shown.value }
        shown.value = newest
        runCatching { core.client.markConversationRead(target) }
    }
    LaunchedEffect(atBottom.value) { if (atBottom.value) unseen.value = 0 }

    val c = conv.value
    val g = group.value
    val title = if (isGroup) g?.title ?: peerNameHint ?: "Group" else c.shownName(peerNameHint)
    val blockName = c?.blockName(peerNameHint) ?: title
    val isRequest = if (isGroup) g?.accepted == false else c?.accepted == false && messages.value.any { !it.outgoing }
    val blocked = !isGroup && c?.blocked == true
    val groupClosed = isGroup && g != null && !g.active
    val identityChanged = !isGroup && c?.identityChanged == true
    val official = !isGroup && c?.official == true
    val myId = remember { runCatching { core.client.account().accountId.hex() }.getOrDefault("") }
    val nameOf: (ByteArray) -> String = { a ->
        val h = a.hex()
        if (h == myId) "You" else people.value[h]?.name ?: if (!isGroup) title else "Unknown · ${h.take(6)}"
    }
    val running = remember(key) { mutableStateOf<GroupCallInfo?>(null) }
    if (isGroup) {
        LaunchedEffect(key, myGroupCall.value) {
            val load = suspend { running.value = runCatching { core.client.groupCalls() }.getOrNull()?.firstOrNull { it.groupId.contentEquals(peer) } }
            load()
            // Calls start, change and end while the chat is open: a group-call event reloads it.
            core.events.collect { if (it is QEvent.GroupCall) load() }
        }
    }
    val runningHere = running.value
    val inThisCall = isGroup && myGroupCall.value?.groupId == key
    val groupTypingText = groupTyping.value.keys.map { people.value[it]?.name ?: "Someone" }.let { names ->
        when (names.size) {
            0 -> ""
            1 -> "${names[0]} is typing…"
            2 -> "${names[0]} and ${names[1]} are typing…"
            else -> "Several people are typing…"
        }
    }
    val rows = remember(messages.value, callLog.value, groupCallLog.value, typing.value, identityChanged, loaded.value) {
        conversationRows(messages.value, callLog.value, groupCallLog.value, typing.value, identityChanged, isGroup)
    }
    val toggleStickers: () -> Unit = { if (stickers.open) stickers.close() else stickers.open = true }

    ConversationScreenBody(
        voice, focus, ReactionSet, isRequest, blocked, groupClosed, identityChanged, readOnly, context, scope, core,
        target, isGroup, key, official, peer, blockName, title, g, onBack, onOpenContact, callNav, inThisCall,
        runningHere, myGroupCall, onCall, groupTypingText, stickers, conv, typing, callSheet, menuOpen, online, list,
        rows, onGroupCreated, onOpen1to1, haptics, loaded, myId, nameOf, people, highlight, editing, replyTo,
        viewOnceOpen, videoViewing, viewing, error, group, messages, groupCallLog, callLog, atBottom, unseen, rec,
        voiceHintSeen, prefs, toggleStickers, fieldFocus, blockAsk, blockOpen, reporting, draft, sendingFiles,
        voiceCoach, composerWidth, mic, attachOpen, cameraOpen, forwarding, infoFor, deleting,
    )()
}

/**
 * The flow rows, newest first (the list is drawn bottom-up): messages and call records in time
 * order with a day separator above each day's first row, the typing row, and the identity marker.
 */
internal fun conversationRows(
    messages: List<Message>,
    calls: List<CallLogEntry>,
    groupCalls: List<GroupCallRecord>,
    typing: Boolean,
    identityChanged: Boolean,
    isGroup: Boolean,
): List<ConvRow> {
    val timed = ArrayList<Pair<Long, ConvRow>>()
    var prevAuthor: ByteArray? = null
    for (m in messages) {
        val showSender = isGroup && !m.outgoing && m.system == null && (prevAuthor == null || !prevAuthor.contentEquals(m.author))
        prevAuthor = if (m.system == null) m.author else null
        timed += m.sentAt.toLong() to ConvRow.Msg(m, showSender)
    }
    for (c in calls) timed += c.startedAt.toLong() to ConvRow.Call(c)
    for (r in groupCalls) timed += r.startedAt.toLong() to ConvRow.GroupCall(r)
    timed.sortBy { it.first }
    val out = ArrayList<ConvRow>()
    if (identityChanged) out += ConvRow.Identity
    var lastDay: Long? = null
    for ((at, row) in timed) {
        if (lastDay == null || !isSameDay(lastDay, at)) {
            out += ConvRow.Day(dayLabel(at), "day-$at")
            lastDay = at
        }
        out += row
    }
    if (timed.isEmpty()) out += ConvRow.Intro
    if (typing) out += ConvRow.Typing
    return out.asReversed()
}

/**
 * Reloads the conversation: the contact or the group (with its call records), then the messages
 * and, for a group, everyone they name by id (members, and authors who left). A failed read keeps
 * what is shown.
 */
internal suspend fun reload(
    isGroup: Boolean,
    core: Core,
    key: String,
    group: MutableState<GroupDetails?>,
    target: ConversationId,
    messages: MutableState<List<Message>>,
    people: MutableState<Map<String, GroupPerson>>,
    peer: ByteArray?,
    groupCallLog: MutableState<List<GroupCallRecord>>,
    conv: MutableState<Conversation?>,
    callLog: MutableState<List<CallLogEntry>>,
    loaded: MutableState<Boolean>,
) {
    if (isGroup) {
        group.value = runCatching { core.groups.group(key) }.getOrNull() ?: group.value
        if (peer != null) {
            groupCallLog.value = runCatching { core.client.groupCallHistory(peer, CALL_WINDOW) }.getOrNull() ?: groupCallLog.value
        }
    } else if (peer != null) {
        conv.value = runCatching { core.client.contact(peer) }.getOrNull() ?: conv.value
        callLog.value = runCatching { core.client.callLog(peer, CALL_WINDOW) }.getOrNull() ?: callLog.value
    }
    messages.value = runCatching { core.client.conversationMessages(target, MESSAGE_WINDOW) }.getOrNull() ?: messages.value
    if (isGroup) people.value = groupPeople(core, group.value, messages.value, people.value)
    loaded.value = true
}

/**
 * The composer's send: a new text (replying to [replyTo] if set), or the new body of the message
 * being edited. The draft is cleared at once and given back if a new text fails.
 */
internal fun send(
    scope: CoroutineScope, draft: MutableState<String>,
    editing: MutableState<Message?>, replyTo: MutableState<Message?>,
    core: Core, target: ConversationId,
    error: MutableState<String?>,
    isGroup: Boolean, key: String, group: MutableState<GroupDetails?>,
    messages: MutableState<List<Message>>, people: MutableState<Map<String, GroupPerson>>,
    peer: ByteArray, groupCallLog: MutableState<List<GroupCallRecord>>,
    conv: MutableState<Conversation?>, callLog: MutableState<List<CallLogEntry>>,
    loaded: MutableState<Boolean>,
) {
    val text = draft.value.trim()
    if (text.isEmpty()) return
    val edit = editing.value
    val reply = replyTo.value
    draft.value = ""
    editing.value = null
    replyTo.value = null
    scope.launch {
        runCatching {
            if (edit != null) core.client.editMessage(edit.id, text)
            else core.client.sendTextTo(target, text, reply?.id)
        }.onFailure {
            error.value = it.describeError()
            if (edit == null) draft.value = text
        }
        reload(isGroup, core, key, group, target, messages, people, peer, groupCallLog, conv, callLog, loaded)
    }
}

/** Sets (or with a null [emoji], removes) my reaction on [message], then reloads. */
internal fun react(
    scope: CoroutineScope, core: Core, error: MutableState<String?>, isGroup: Boolean, key: String,
    group: MutableState<GroupDetails?>, target: ConversationId, messages: MutableState<List<Message>>,
    people: MutableState<Map<String, GroupPerson>>, peer: ByteArray,
    groupCallLog: MutableState<List<GroupCallRecord>>, conv: MutableState<Conversation?>,
    callLog: MutableState<List<CallLogEntry>>, loaded: MutableState<Boolean>, message: Message, emoji: String?,
) {
    scope.launch {
        runCatching { core.client.react(message.id, emoji) }.onFailure { error.value = it.describeError() }
        reload(isGroup, core, key, group, target, messages, people, peer, groupCallLog, conv, callLog, loaded)
    }
}

/** Sends [sticker] (replying to [replyTo] if set), then reloads. */
internal fun sendSticker(
    scope: CoroutineScope, replyTo: MutableState<Message?>, core: Core, target: ConversationId,
    error: MutableState<String?>, isGroup: Boolean, key: String, group: MutableState<GroupDetails?>,
    messages: MutableState<List<Message>>, people: MutableState<Map<String, GroupPerson>>, peer: ByteArray,
    groupCallLog: MutableState<List<GroupCallRecord>>, conv: MutableState<Conversation?>,
    callLog: MutableState<List<CallLogEntry>>, loaded: MutableState<Boolean>, sticker: StickerDef,
) {
    val reply = replyTo.value
    replyTo.value = null
    scope.launch {
        runCatching { core.client.sendStickerTo(target, sticker.packId, sticker.id, sticker.emoji, reply?.id) }
            .onFailure { error.value = it.describeError() }
        reload(isGroup, core, key, group, target, messages, people, peer, groupCallLog, conv, callLog, loaded)
    }
}

/** Seals a view-once message after viewing; runs on its own scope, as disposal can't suspend. */
internal fun closeViewOnce(core: Core, message: Message) {
    CoroutineScope(Dispatchers.Default).launch { runCatching { core.client.closeViewOnce(message.id) } }
}

/**
 * A tap on a group call (the header button or a call record): back to the call this device is
 * in, join the one running in this group, or open the start sheet.
 */
@Suppress("UNUSED_PARAMETER")
internal fun groupCallTap(
    groupCall: GroupCallNav?,
    inThisCall: Boolean,
    runningHere: GroupCallInfo?,
    core: Core,
    context: Context,
    myGroupCallState: State<GroupCallUi?>,
    callSheetState: MutableState<Boolean>,
    video: Boolean,
) {
    when {
        groupCall == null -> Unit
        inThisCall -> groupCall.onReturnToCall()
        runningHere != null && !runningHere.onOtherDevice -> groupCall.onJoinCall(runningHere.callId.hex(), video)
        else -> callSheetState.value = true
    }
}
