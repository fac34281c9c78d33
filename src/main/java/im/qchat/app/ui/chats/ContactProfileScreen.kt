/*
 * Builds the contact profile page and the suspend helpers it runs against the core client.
 * ContactProfileScreen keeps the page state in remembered MutableState holders and fills contact,
 * timer and media through loadContact when the peer changes. It then keeps collecting core events
 * through ContactPeerCollector, which is given those same holders. ContactProfileContent draws the
 * page from the holders, and the sheets below it read and clear the same open flags. Client reads
 * are wrapped in runCatching, so a failed read keeps the previous value instead of blanking the
 * page, and updateDisappearingTimer puts the old timer back when the change fails.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.Core
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIconDef
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.core
import im.qchat.app.ui.hex
import im.qchat.app.ui.settings.AppPrefs
import im.qchat.app.ui.settings.ChatWallpaperDefaultRow
import im.qchat.app.ui.settings.CustomNotificationsModal
import im.qchat.app.ui.settings.WallpaperPhotoButton
import im.qchat.app.ui.theme.Brand
import im.qchat.core.Attachment
import im.qchat.core.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The contact profile: holds the state [ContactProfileContent] draws, loads the contact and its
 * shared media, reloads them on this peer's events, and shows the mute, block, report, wallpaper,
 * custom notifications and delete sheets the page opens.
 */
@Composable
fun ContactProfileScreen(
    peer: ByteArray,
    onBack: () -> Unit,
    onMessage: () -> Unit,
    onVerify: () -> Unit,
    onCall: (Boolean) -> Unit,
) {
    val core = core()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The hex form of the peer is the remember and effect key. Opening another contact therefore
    // resets the contact, timer, media and wallpaper holders, while unkeyed flags such as muteOpen
    // or deleting are kept.
    val peerHex = peer.hex()

    val contact = remember(peerHex) { mutableStateOf<Conversation?>(null) }
    val viewing = remember { mutableStateOf(false) }
    val muteOpen = remember { mutableStateOf(false) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val customOpen = remember { mutableStateOf(false) }
    val timer = remember(peerHex) { mutableStateOf<UInt?>(null) }
    val timerError = remember { mutableStateOf<String?>(null) }
    val media = remember(peerHex) { mutableStateOf<List<Attachment>>(emptyList()) }
    val blockOpen = remember { mutableStateOf(false) }
    val reporting = remember { mutableStateOf<ReportTarget?>(null) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }

    val prefs = remember { AppPrefs.of(context) }
    val chatWallpapers by prefs.appearance.chatWallpapers.collectAsState()
    val global = prefs.appearance.wallpaper.collectAsState()
    val wallpaper = remember(peerHex) { mutableStateOf(false) }

    // Runs once per peer. The initial load finishes before collection starts, and collect then
    // suspends until peerHex changes or the screen leaves the composition, which cancels it.
    LaunchedEffect(peerHex) {
        loadContact(scope, core, peer, contact, timer, media)
        core.events.collect(ContactPeerCollector(peer, scope, core, contact, timer, media))
    }

    val c = contact.value
    val name = c.shownName()
    // Both flags read a contact that has not loaded yet (null) as false, so the first frame shows
    // an unblocked, non-official chat.
    val official = c?.official == true
    val blocked = c?.blocked == true
    // Read once, with no key. If account() throws, me is null instead of the screen failing.
    val me = remember { runCatching { core.client.account().accountId }.getOrNull() }

    // The trailing () invokes the value that ContactProfileContent returns. The arguments are
    // passed by position, so their order must match its parameter list exactly.
    ContactProfileContent(
        onBack, c?.mutedUntil?.toLong() ?: 0L, scope, core, peer, name, official, contact, viewing, onMessage,
        blocked, onCall, muteOpen, actionError, onVerify, wallpaper, customOpen, timer, timerError, media, me,
        blockOpen, reporting, deleteError, confirmDelete,
    )()

    // Only the conversation is re-read, so the timer and media holders keep their values after the
    // mute, block and report sheets report back.
    val refresh: () -> Unit = { scope.launch { refreshContact(core, peer, contact) } }
    // mutedUntil falls back to 0 when the contact has not loaded or has no mute value.
    MuteModal(
        open = muteOpen.value,
        peer = peer,
        mutedUntil = c?.mutedUntil?.toLong() ?: 0L,
        onClose = { muteOpen.value = false },
        onChanged = { actionError.value = null; refresh() },
        onError = { actionError.value = it },
    )
    // block is the inverse of the current state, so the same sheet blocks an unblocked contact and
    // unblocks a blocked one. The title name comes from blockName() once the contact has loaded.
    BlockModal(
        open = blockOpen.value,
        peer = peer,
        name = c?.blockName() ?: name,
        block = !blocked,
        onClose = { blockOpen.value = false },
        onDone = refresh,
    )
    ReportModal(target = reporting.value, onClose = { reporting.value = null }, onDone = { refresh() })
    // A close request is ignored while a delete is running, and Cancel is disabled for the same
    // reason. The sheet therefore stays up until ContactDeleteAction clears the flags.
    QModal(confirmDelete.value, "Delete chat", onClose = { if (!deleting.value) confirmDelete.value = false }) {
        Text(
            "Delete every message with $name from this phone? This can't be undone.",
            color = Brand.dim, fontSize = 12.sp, lineHeight = 18.sp,
        )
        deleteError.value?.let { Text(it, color = Brand.danger, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(20.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The action receives the deleting, confirmDelete and deleteError holders together
            // with onBack, and it is launched on the screen scope rather than tied to the button.
            QButton(
                "Delete chat",
                onClick = { scope.launch { ContactDeleteAction(deleting, core, peer, context, onBack, confirmDelete, deleteError).invoke(scope) } },
                kind = QButtonKind.Danger, size = QButtonSize.Md, loading = deleting.value,
            )
            QButton("Cancel", onClick = { confirmDelete.value = false }, kind = QButtonKind.Ghost, size = QButtonSize.Md, enabled = !deleting.value)
        }
    }
    QModal(wallpaper.value, "Chat wallpaper", onClose = { wallpaper.value = false }) {
        // A per-chat wallpaper is looked up by peerHex in the collected map. When none is set, the
        // photo button starts from the global wallpaper.
        val own = chatWallpapers[peerHex]
        ChatWallpaperDefaultRow(own, prefs.appearance, context, peerHex, global)
        WallpaperPhotoButton(own ?: global.value, peerHex) { prefs.appearance.setWallpaper(context, peerHex, it) }
    }
    CustomNotificationsModal(customOpen.value, peerHex, name, group = false, onClose = { customOpen.value = false })
    // Tapping the avatar sets viewing, which shows the same avatar at 240 dp in a sheet titled
    // with the name.
    QModal(viewing.value, name, onClose = { viewing.value = false }) {
        Avatar(name = name, size = 240.dp, imagePath = c?.avatarPath, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/** A square action on the profile (Message, Voice, Video, Mute). */
@Composable
fun RowScope.ActionTile(icon: QIconDef, label: String, onClick: () -> Unit) {
    // weight(1f) makes the tiles in one row share its width equally. Clipping before background
    // and clickable keeps both the fill and the press feedback inside the rounded corners.
    Column(
        Modifier
            .weight(1f)
            .clip(RoundedCornerShape(14.dp))
            .background(Brand.glass)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        QIcon(icon, size = 20.dp, tint = Brand.accent)
        Text(label, color = Brand.text, fontSize = 12.sp)
    }
}

/** Shared photos of the chat as a grid of thumbnails; files are listed by name. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SharedMedia(attachments: List<Attachment>, modifier: Modifier = Modifier) {
    // An empty list shows a single placeholder line instead of an empty grid and returns early.
    if (attachments.isEmpty()) {
        Text("No shared media yet", modifier, color = Brand.dim, fontSize = 12.sp, textAlign = TextAlign.Center)
        return
    }
    FlowRow(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (a in attachments) {
            // Images and videos become 76 dp square thumbnails. Any other attachment becomes a
            // full-width line with its file name, which takes a whole row of the FlowRow.
            if (isImage(a) || isVideo(a)) {
                // produceState restarts when the attachment id or local path changes. Until
                // attachmentPreviewAction returns a bitmap, or if it returns null, a grey square
                // of the same size holds the slot.
                val bitmap by produceState<ImageBitmap?>(null, a.id, a.localPath) { value = attachmentPreviewAction(a) }
                val shape = RoundedCornerShape(8.dp)
                val b = bitmap
                if (b != null) {
                    Image(b, a.fileName, Modifier.size(76.dp).clip(shape), contentScale = ContentScale.Crop)
                } else {
                    Spacer(Modifier.size(76.dp).aspectRatio(1f).clip(shape).background(Brand.glass))
                }
            } else {
                Text(a.fileName, color = Brand.soft, fontSize = 12.sp, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/** A row of the security card: icon, label, chevron feel. */
@Composable
fun SecurityRow(icon: QIconDef, label: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        QIcon(icon, size = 18.dp, tint = Brand.soft)
        Text(label, color = Brand.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // The back icon turned 180 degrees serves as the trailing chevron.
        QIcon(QIcons.back, size = 14.dp, tint = Brand.dim, modifier = Modifier.rotate(180f))
    }
}

/** Loads the contact, its timer and the attachments shared in the chat (newest first). */
@Suppress("UNUSED_PARAMETER")
internal suspend fun loadContact(
    scope: CoroutineScope,
    core: Core,
    peer: ByteArray,
    contact: MutableState<Conversation?>,
    timer: MutableState<UInt?>,
    media: MutableState<List<Attachment>>,
) {
    // A failed or null read keeps the contact already held. The timer then follows whichever
    // contact is current and keeps its old value when that contact has no expireTimer.
    contact.value = runCatching { core.client.contact(peer) }.getOrNull() ?: contact.value
    timer.value = contact.value?.expireTimer ?: timer.value
    // A failed read leaves media as it was. Otherwise deleted and view-once messages are dropped,
    // their attachments are flattened, voice attachments are removed, and the result is reversed.
    // For example, messages [m1 with a and b, m2 with a voice note, m3 deleted] give [b, a].
    runCatching { core.client.messages(peer, SHARED_MEDIA_WINDOW) }.onSuccess { list ->
        media.value = list.filter { !it.deleted && !it.viewOnce }.flatMap { it.attachments }.filter { !it.voice }.reversed()
    }
}

/** Re-reads this peer's conversation; a failed read keeps the current one. */
internal suspend fun refresh(core: Core, peer: ByteArray, contact: MutableState<Conversation?>) {
    contact.value = runCatching { core.client.contact(peer) }.getOrNull() ?: contact.value
}

/** Sets the chat's disappearing-message timer; a failure restores [before] and reports the error. */
internal suspend fun updateDisappearingTimer(
    core: Core,
    peer: ByteArray,
    secs: UInt,
    before: UInt?,
    setTimer: (UInt?) -> Unit,
    setError: (String?) -> Unit,
) {
    // On success the timer takes the value the client returns, not necessarily secs. On failure
    // before is handed back to setTimer so the caller shows what it had before the call.
    runCatching { core.client.setExpireTimer(peer, secs) }
        .onSuccess { setTimer(it) }
        .onFailure { setTimer(before); setError(it.describeError()) }
}

/**
 * Passed as the second argument of client.messages when loadContact collects shared media.
 */
private const val SHARED_MEDIA_WINDOW = 500u
