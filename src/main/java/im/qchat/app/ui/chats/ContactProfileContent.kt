/*
 * Renders a contact's profile screen as one scrolling column. It shows a header with avatar, name
 * and safety status, then action tiles for messaging, calls and mute, then sections for security,
 * chat options, the disappearing-message timer, shared media, and block, report and delete
 * buttons. Fixed values and callbacks come in through the constructor, while the caller's
 * MutableState objects are exposed as delegated properties, so every write here lands in state the
 * caller owns and recomposes whatever reads it. Most controls only raise such a flag or call a
 * callback; the timer picker is the one control that launches work itself, on the given coroutine
 * scope.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.Core
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.GlassCard
import im.qchat.app.ui.components.NameWithTier
import im.qchat.app.ui.components.PillOption
import im.qchat.app.ui.components.PillSelect
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.SectionLabel
import im.qchat.app.ui.components.VerifiedBadge
import im.qchat.app.ui.theme.Brand
import im.qchat.core.Attachment
import im.qchat.core.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes plain values and callbacks that stay fixed for the instance's lifetime, plus MutableState
 * holders that it reads and writes through. Flags such as blocked, official and mutedUntil are
 * captured at construction, so the screen reflects them only as they were when this instance was
 * built.
 */
class ContactProfileContent(
    private val onBack: () -> Unit,
    private val mutedUntil: Long,
    private val scope: CoroutineScope,
    private val core: Core,
    private val peer: ByteArray,
    private val name: String,
    private val official: Boolean,
    contactState: MutableState<Conversation?>,
    viewingState: MutableState<Boolean>,
    private val onMessage: () -> Unit,
    private val blocked: Boolean,
    private val onCall: Function1<Boolean, Unit>,
    muteOpenState: MutableState<Boolean>,
    actionErrorState: MutableState<String?>,
    private val onVerify: () -> Unit,
    private val wallpaperState: MutableState<Boolean>,
    private val customOpenState: MutableState<Boolean>,
    timerState: MutableState<UInt?>,
    timerErrorState: MutableState<String?>,
    mediaState: MutableState<List<Attachment>>,
    private val me: ByteArray?,
    blockOpenState: MutableState<Boolean>,
    reportingState: MutableState<ReportTarget?>,
    deleteErrorState: MutableState<String?>,
    confirmDeleteState: MutableState<Boolean>,
) {
    /**
     * Each of these delegates reads and writes the caller's MutableState, so assigning one here
     * (for example `viewing = true`) is seen by any composable reading the same state, such as a
     * viewer or dialog shown by the caller.
     */
    private var contact by contactState
    private var viewing by viewingState
    private var muteOpen by muteOpenState
    private var actionError by actionErrorState
    private var wallpaper by wallpaperState
    private var customOpen by customOpenState
    private var timer by timerState
    private var timerError by timerErrorState
    private var media by mediaState
    private var blockOpen by blockOpenState
    private var reporting by reportingState
    private var deleteError by deleteErrorState
    private var confirmDelete by confirmDeleteState

    /**
     * Being an operator invoke, an instance is called like a composable function, e.g.
     * `ContactProfileContent(...)()`; all layout is rebuilt from the current state values on each
     * recomposition.
     */
    @Composable
    operator fun invoke() {
        // Insets are applied before verticalScroll and the inner padding after it, so the whole
        // page scrolls as one block, clear of the system bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 32.dp),
        ) {
            RoundIconButton(
                icon = QIcons.back,
                label = "Back",
                onClick = onBack,
                size = 28.dp,
                iconSize = 20.dp,
            )

            // Avatar + name + safety summary.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Official accounts never show a local avatar.
                val avatarPath = if (official) null else contact?.avatarPath
                Avatar(
                    name = name,
                    size = 96.dp,
                    glow = true,
                    imagePath = avatarPath,
                    official = official,
                    // Only an avatar that is actually shown opens the viewer.
                    modifier = if (avatarPath != null) {
                        // Clipping before clickable keeps the press indication inside the circle
                        // rather than the square bounds.
                        Modifier.clip(CircleShape).clickable {
                            viewing = true
                        }
                    } else {
                        Modifier
                    },
                )
                // The tier mark reads the official flag from the loaded conversation, while the
                // avatar uses the constructor flag; when contact is null this passes false.
                NameWithTier(
                    name = name,
                    tier = contact?.badge,
                    official = contact?.official == true,
                    style = TextStyle(
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Light,
                        lineHeight = 32.sp,
                    ),
                    modifier = Modifier.padding(top = 16.dp),
                )
                // handle() is called on the nullable contact, so the fallback text appears
                // whenever it yields null, including when no conversation is loaded.
                Text(
                    text = contact.handle() ?: "Not in your contacts yet",
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    color = Brand.dim,
                    textAlign = TextAlign.Center,
                )
                Box(
                    modifier = Modifier.padding(top = 8.dp),
                ) {
                    // Order matters: a verified contact shows the badge even if identityChanged is
                    // also true, and a null contact shows nothing in this slot.
                    when {
                        contact?.verified == true -> VerifiedBadge(true)
                        contact?.identityChanged == true -> Text(
                            text = "Safety number changed",
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            color = Brand.danger,
                        )
                        contact != null -> Text(
                            text = "Not verified",
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            color = Brand.dim,
                        )
                    }
                }
            }

            // Action row: Message / Voice / Video / Mute.
            Row(
                modifier = Modifier
                    .padding(top = 24.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ActionTile(
                    icon = QIcons.chats,
                    label = "Message",
                    onClick = onMessage,
                )
                // No calls for a blocked or official account.
                if (!blocked && !official) {
                    // Voice and video share one callback; the Boolean argument is false for voice
                    // and true for video.
                    ActionTile(
                        icon = QIcons.calls,
                        label = "Voice",
                        onClick = {
                            onCall(false)
                        },
                    )
                    ActionTile(
                        icon = QIcons.video,
                        label = "Video",
                        onClick = {
                            onCall(true)
                        },
                    )
                }
                // Both branches open the same mute dialog by raising muteOpen; only the icon and
                // label switch, depending on whether mutedUntil counts as muted.
                if (isMuted(mutedUntil)) {
                    ActionTile(
                        icon = QIcons.muted,
                        label = "Unmute",
                        onClick = { muteOpen = true },
                    )
                } else {
                    ActionTile(
                        icon = QIcons.speaker,
                        label = "Mute",
                        onClick = { muteOpen = true },
                    )
                }
            }
            // When muteLabel returns null, no status line is drawn under the action row.
            muteLabel(mutedUntil)?.let {
                Text(
                    text = it,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    color = Brand.dim,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
            }
            // Error from a failed profile action.
            actionError?.let {
                Text(
                    text = it,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    color = Brand.danger,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
            }

            SectionLabel(
                text = "Security",
                modifier = Modifier.padding(top = 28.dp),
            )
            GlassCard(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(0.dp),
            ) {
                Column {
                    // Tapping this row only invokes onVerify; this class does not change any
                    // verification state itself.
                    SecurityRow(
                        icon = QIcons.qr,
                        label = "纵觉",
                        onClick = onVerify,
                    )
                }
            }

            // Per-chat wallpaper and custom notifications.
            SectionLabel(
                text = "Chat",
                modifier = Modifier.padding(top = 28.dp),
            )
            GlassCard(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(0.dp),
            ) {
                Column {
                    // Both MutableState holders are passed rather than their values, so
                    // ChatOptionRows can read and set the wallpaper and custom-notification flags
                    // directly.
                    ChatOptionRows(wallpaperState, customOpenState)
                }
            }

            // Disappearing messages timer.
            SectionLabel(
                text = "Disappearing messages",
                modifier = Modifier.padding(top = 28.dp),
            )
            // Each entry of timerOptions is a pair whose first element (seconds) becomes the
            // option value as a string and whose second is the label; onChange parses that string
            // back with toUInt, which matches because the values come from these same numbers.
            PillSelect(
                options = timerOptions.map {
                    PillOption(
                        value = it.first.toString(),
                        label = it.second,
                    )
                },
                value = (timer ?: 0u).toString(),
                onChange = { v ->
                    val secs = v.toUInt()
                    val before = timer
                    // Apply locally first, then send the change; a failure
                    // rolls back and is shown under the control.
                    timer = secs
                    timerError = null
                    scope.launch {
                        // before is read before timer is overwritten, which gives
                        // updateDisappearingTimer the previous value to restore through setTimer;
                        // the lambdas write back into the shared state even after this call
                        // returns, since they run inside the launched coroutine.
                        updateDisappearingTimer(
                            core = core,
                            peer = peer,
                            secs = secs,
                            before = before,
                            setTimer = { timer = it },
                            setError = { timerError = it },
                        )
                    }
                },
                modifier = Modifier.padding(top = 12.dp),
            )
            // The timer error is cleared on each new selection, so it shows only the outcome of
            // the latest change.
            timerError?.let {
                Text(
                    text = it,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    color = Brand.danger,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            // Shared media and files of this chat.
            SectionLabel(
                text = "Shared media",
                modifier = Modifier.padding(top = 28.dp),
            )
            // Displays whatever list the caller keeps in the media state; nothing here loads or
            // refreshes it.
            SharedMedia(
                attachments = media,
                modifier = Modifier.padding(top = 12.dp),
            )

            // Block, report and delete actions.
            Column(
                modifier = Modifier.padding(top = 32.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Falls back to the plain name when no conversation is loaded or blockName()
                // returns null; the same name is used in all three button labels and in the report
                // target.
                val shownName = contact?.blockName() ?: name
                // A blocked account always gets Unblock, even if official, while an unblocked
                // official account gets no block button. Both buttons raise the same blockOpen
                // flag.
                if (blocked) {
                    QButton(
                        text = "Unblock $shownName",
                        onClick = { blockOpen = true },
                        kind = QButtonKind.Primary,
                        size = QButtonSize.Md,
                        icon = QIcons.block,
                    )
                } else if (!official) {
                    QButton(
                        text = "Block $shownName",
                        onClick = { blockOpen = true },
                        kind = QButtonKind.Danger,
                        size = QButtonSize.Md,
                        icon = QIcons.block,
                    )
                }
                // Report the other party (not self, not the official account).
                if (!official && !me.contentEquals(peer)) {
                    // me is nullable; contentEquals on a null me against the non-null peer returns
                    // false, so the Report button still shows when the own identity is unknown.
                    // Setting reporting hands the target to the caller, which decides what to
                    // show.
                    QButton(
                        text = "Report $shownName",
                        onClick = {
                            reporting = ReportTarget.Account(
                                peer = peer,
                                name = shownName,
                            )
                        },
                        kind = QButtonKind.Ghost,
                        size = QButtonSize.Md,
                        icon = QIcons.warning,
                    )
                }
                // deleteError is cleared before confirmDelete is raised, so the confirmation
                // starts without an error left over from an earlier failed attempt.
                QButton(
                    text = "Delete chat",
                    onClick = {
                        deleteError = null
                        confirmDelete = true
                    },
                    kind = QButtonKind.Ghost,
                    size = QButtonSize.Md,
                )
            }
        }
    }
}
