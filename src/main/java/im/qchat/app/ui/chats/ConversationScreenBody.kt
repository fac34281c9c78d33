/*
 * Bundles every value, state holder and callback the conversation screen needs into one object
 * that is itself a composable function, so it can be passed wherever a @Composable () -> Unit is
 * expected. Invoking it installs the voice player as LocalVoicePlayer and then passes all
 * constructor fields unchanged to ConversationScreenInner, so the class adds no logic of its own.
 * The MutableState and State fields are shared references: anything ConversationScreenInner writes
 * to draft, editing, messages or the other holders is seen by the code that created them. Plain
 * fields such as title, blocked or isGroup stay fixed for the lifetime of the object.
 */
package im.qchat.app.ui.chats

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import im.qchat.app.call.GroupCallUi
import im.qchat.app.data.Core
import im.qchat.app.data.groups.GroupDetails
import im.qchat.app.ui.groups.GroupPerson
import im.qchat.app.ui.settings.AppPrefs
import im.qchat.core.CallLogEntry
import im.qchat.core.Conversation
import im.qchat.core.ConversationId
import im.qchat.core.GroupCallInfo
import im.qchat.core.GroupCallRecord
import im.qchat.core.Message
import kotlinx.coroutines.CoroutineScope

/** Composition-local provider wrapper around [ConversationScreenInner]. */
internal class ConversationScreenBody(
    private val voice: VoicePlayer, private val focus: MessageFocusState, private val reactionSet: List<String>,
    private val isRequest: Boolean, private val blocked: Boolean, private val groupClosed: Boolean,
    private val identityChanged: Boolean, private val readOnly: Boolean,
    private val context: Context, private val scope: CoroutineScope, private val core: Core,
    private val target: ConversationId, private val isGroup: Boolean, private val key: String,
    private val official: Boolean, private val peer: ByteArray, private val blockName: String,
    private val title: String, private val g: GroupDetails?, private val onBack: () -> Unit,
    private val onOpenProfile: () -> Unit, private val groupCall: GroupCallNav?, private val inThisCall: Boolean,
    private val runningHere: GroupCallInfo?, private val myGroupCall: State<GroupCallUi?>,
    private val onCall: (Boolean) -> Unit, private val groupTypingText: String,
    private val stickers: StickerPanelState, private val conv: MutableState<Conversation?>,
    private val typing: MutableState<Boolean>, private val callSheet: MutableState<Boolean>,
    private val menuOpen: MutableState<Boolean>, private val online: State<Boolean>,
    private val list: LazyListState, private val rows: List<ConvRow>,
    private val onOpenGroup: (String) -> Unit, private val onOpenMember: (String) -> Unit,
    private val haptics: HapticFeedback, private val loaded: MutableState<Boolean>,
    private val myId: String, private val nameOf: (ByteArray) -> String,
    private val people: MutableState<Map<String, GroupPerson>>, private val highlight: MutableState<Long?>,
    private val editing: MutableState<Message?>, private val replyTo: MutableState<Message?>,
    private val viewOnceOpen: MutableState<Message?>, private val videoViewing: MutableState<Long?>,
    private val viewing: MutableState<Long?>, private val error: MutableState<String?>,
    private val group: MutableState<GroupDetails?>, private val messages: MutableState<List<Message>>,
    private val groupCallLog: MutableState<List<GroupCallRecord>>,
    private val callLog: MutableState<List<CallLogEntry>>, private val atBottom: State<Boolean>,
    private val unseen: MutableState<Int>, private val rec: VoiceRecordState,
    private val voiceHintSeen: State<Boolean>, private val prefs: AppPrefs, private val toggleStickers: () -> Unit,
    private val fieldFocus: FocusRequester, private val blockAsk: MutableState<Boolean>,
    private val blockOpen: MutableState<Boolean>, private val reporting: MutableState<ReportTarget?>,
    private val draft: MutableState<String>, private val sendingFiles: MutableState<Boolean>,
    private val voiceCoach: MutableState<Boolean>, private val composerWidth: MutableIntState,
    private val mic: MicPermission, private val attachOpen: MutableState<Boolean>,
    private val cameraOpen: MutableState<Boolean>, private val forwarding: MutableState<Message?>,
    private val infoFor: MutableState<Message?>, private val deleting: MutableState<Message?>,
) : @Composable () -> Unit {
    // Runs during composition each time the caller invokes this object and reads no state
    // directly. Changes therefore reach the screen only through the shared State holders read
    // further down. Changing a plain field such as title or readOnly requires building a new
    // ConversationScreenBody.
    @Composable override fun invoke() {
        // voice is provided as LocalVoicePlayer so composables nested inside
        // ConversationScreenInner can read it without extra parameters. Reads of LocalVoicePlayer
        // outside this block do not see this voice.
        CompositionLocalProvider(LocalVoicePlayer provides voice) {
            // Arguments are positional, so their order has to follow the parameter list of
            // ConversationScreenInner exactly, and it differs from the constructor order: voice is
            // left out at the start and passed after haptics instead. Several neighbouring
            // arguments share a type, such as the MutableState<Message?> holders editing, replyTo
            // and viewOnceOpen, or the MutableState<Long?> holders videoViewing and viewing.
            // Swapping two of them may still compile while wiring the wrong state. Because voice
            // is passed here as well as through LocalVoicePlayer, both routes refer to the same
            // player.
            ConversationScreenInner(
                focus, reactionSet, isRequest, blocked, groupClosed, identityChanged, readOnly,
                context, scope, core, target, isGroup, key, official, peer, blockName, title, g,
                onBack, onOpenProfile, groupCall, inThisCall, runningHere, myGroupCall, onCall,
                groupTypingText, stickers, conv, typing, callSheet, menuOpen, online, list, rows,
                onOpenGroup, onOpenMember, haptics, voice, loaded, myId, nameOf, people, highlight,
                editing, replyTo, viewOnceOpen, videoViewing, viewing, error, group, messages,
                groupCallLog, callLog, atBottom, unseen, rec, voiceHintSeen, prefs, toggleStickers,
                fieldFocus, blockAsk, blockOpen, reporting, draft, sendingFiles, voiceCoach,
                composerWidth, mic, attachOpen, cameraOpen, forwarding, infoFor, deleting,
            )
        }
    }
}
