/*
 * Compose UI for a group call when the full call screen is not shown: a call bar, a draggable
 * floating tile, picture-in-picture content, a chat banner and a history row. asBarCall converts
 * group state into the one-to-one CallUi, so the shared OngoingCallBar and callBarText render
 * group calls unchanged. GroupCallBar connects that bar to the mute and leave actions on core's
 * groupCalls. The floating tile and the picture-in-picture view both choose a participant with
 * spotlightTile and draw video through rememberTileVideo, which reads tracks from core.groupMedia.
 * The banner and the history row only receive values and a click callback; the private previews at
 * the end build sample data.
 */
package im.qchat.app.ui.calls.group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.qchat.app.call.CallPhase
import im.qchat.app.call.CallTile
import im.qchat.app.call.CallUi
import im.qchat.app.call.GroupCallUi
import im.qchat.app.call.GroupPhase
import im.qchat.app.call.groupCallBannerText
import im.qchat.app.call.groupCallRowText
import im.qchat.app.call.spotlightTile
import im.qchat.app.ui.calls.OngoingCallBar
import im.qchat.app.ui.calls.callBarText
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.core
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes
import im.qchat.app.ui.theme.qFont
import im.qchat.core.GroupCallRecord

import java.text.DateFormat
import java.util.Date

import kotlin.math.roundToInt

// ─────────────────────────────────────────────────────────────────────────────
// Group call chrome: the ongoing-call bar, the floating tile, the
// picture-in-picture surface, the chat banner and the history row.
// ─────────────────────────────────────────────────────────────────────────────

/** Maps a [GroupCallUi] onto the one-to-one [CallUi] used by the shared call bar. */
fun GroupCallUi.asBarCall(): CallUi = CallUi(
    0uL,
    peer = ByteArray(0),
    name = groupName.ifBlank { "Group call" },
    photo = groupPhoto,
    video = anyVideo,
    outgoing = call.outgoing,
    phase = when (phase) {
        // Starting and Joining both map to Connecting, so the bar shows the two pre-join phases
        // the same way. Ringing becomes Incoming. Because this when is an expression, it must
        // cover every GroupPhase.
        GroupPhase.Starting, GroupPhase.Joining -> CallPhase.Connecting
        GroupPhase.Ringing -> CallPhase.Incoming
        GroupPhase.InCall -> CallPhase.Connected
        GroupPhase.Reconnecting -> CallPhase.Reconnecting
        GroupPhase.Ended -> CallPhase.Ended
    },
    connectedAt = connectedAt,
    muted = micMuted,
    endReason = call.endReason,
)

/** Shared ongoing-call bar for a joined group call: tap opens the call, the
 * mute action toggles the microphone and hanging up leaves the call. */
@Composable
fun GroupCallBar(call: GroupCallUi, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // toggleMute and leave are passed as references bound to the groupCalls object read in this
    // composition, so the bar calls them directly on tap.
    val core = core()
    val groups = core.groupCalls
    OngoingCallBar(call.asBarCall(), onOpen, groups::toggleMute, groups::leave, modifier)
}

/** Renders a tile's video track once the room and the track are available. The
 * local tile is mirrored while the front camera is in use. */
@Composable
fun rememberTileVideo(): @Composable (CallTile, Modifier) -> Unit {
    // The returned lambda closes over the media object and the front-camera flag read here.
    // Callers get one renderer per composition and can apply it to any number of tiles.
    val core = core()
    val group = core.groupMedia
    // Collecting the media state makes every caller recompose when participants or the camera
    // change, and that change also invalidates the remembered track below.
    val gs by group.state.collectAsState()
    // With no media state yet, the camera counts as front-facing, so the local tile starts
    // mirrored.
    val front = gs?.frontCamera ?: true
    return { tile, mod ->
        val room = group.room()
        // The track lookup is cached per tile id, video flag and participant list, and runs again
        // when any of them changes. The id "local" selects the camera preview and any other id a
        // remote track.
        val track = remember(tile.id, tile.video, gs?.participants) {
            if (tile.id == "local") group.localVideo() else group.videoTrack(tile.id)
        }
        // If either the room or the track is missing, nothing is drawn for the video and the tile
        // shows only what GroupTile draws itself.
        if (room != null && track != null) {
            GroupVideoView(track, room, mod, mirror = tile.local && front)
        }
    }
}

/** Draggable floating tile showing the spotlight participant; tapping it opens
 * the call. Nothing is shown while there is no spotlight tile. */
@Composable
fun GroupFloatingTile(call: GroupCallUi, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // Returning early emits nothing, so the floating tile disappears whenever spotlightTile finds
    // no participant.
    val spotlight =
        spotlightTile(call.remotes, call.pinned, call.activeSpeaker) ?: return
    val video = rememberTileVideo()
        val density = LocalDensity.current
    // The tile size comes from the FloatWidth and FloatHeight constants at the end of the file,
    // which the preview also uses.
    val tileW = FloatWidth
        val tileH = FloatHeight
    // A null position means the tile has not been dragged yet. The value is held with remember, so
    // it survives recomposition but not re-creation of the composable.
    var pos by remember { mutableStateOf<androidx.compose.ui.geometry.Offset?>(null) }
    val shape = RoundedCornerShape(16.dp)
        BoxWithConstraints(modifier.fillMaxSize().padding(12.dp)) {
            val wPx = with(density) { tileW.toPx() }
        val hPx = with(density) { tileH.toPx() }
        // maxX and maxY are how far the tile's top-left corner can move. For example, a 672 px
        // wide area minus a 208 px tile gives maxX 464. They are floored at 0, so the tile pins to
        // the edge in an area smaller than itself.
        val maxX = (constraints.maxWidth - wPx).coerceAtLeast(0f)
        val maxY = (constraints.maxHeight - hPx).coerceAtLeast(0f)
        // Default: top-right.
        val cur = pos ?: androidx.compose.ui.geometry.Offset(maxX, 0f)
        Box(
            Modifier
                    .offset { IntOffset(cur.x.roundToInt(), cur.y.roundToInt()) }
                    .size(tileW, tileH)
                .qGlow(shape = shape, color = Brand.glow, blur = 20.dp)
                .pointerInput(maxX, maxY) {
                    detectDragGestures { change, drag ->
                        change.consume()
                        // Each drag event adds its delta to the last stored position, clamped to
                        // the area. For example, x 460 plus a drag of 20 becomes 464 when maxX is
                        // 464.
                        val base = pos ?: androidx.compose.ui.geometry.Offset(maxX, 0f)
                        // Clamp so the tile stays fully on screen.
                        pos = androidx.compose.ui.geometry.Offset(
                            (base.x + drag.x).coerceIn(0f, maxX),
                            (base.y + drag.y).coerceIn(0f, maxY),
                        )
                    }
                }
                .semantics { contentDescription = "Group call. Return to the call" },
            contentAlignment = Alignment.TopStart,
        ) {
            // The tap is handled by GroupTile through onClick, while the drag is handled by the
            // outer Box.
            GroupTile(spotlight, video, Modifier.fillMaxSize(), pinned = true, onClick = onOpen)
        }
    }
}

/** Picture-in-picture content: the spotlight tile's video when it is live, or
 * an avatar with the call status line. */
@Composable
fun GroupPictureInPicture(call: GroupCallUi) {
    val video = rememberTileVideo()
        // The clock value feeds callBarText, so the status line below updates as time passes.
        val now = rememberGroupClock(call)
        val spotlight = spotlightTile(call.remotes, call.pinned, call.activeSpeaker)
    val palette = Brand.palette
    Box(
        Modifier
            .fillMaxSize()
            .drawBehind {
                drawRect(Brush.verticalGradient(0f to palette.callTop, 1f to palette.bg))
            },
        contentAlignment = Alignment.Center,
    ) {
        // Video is shown only when the spotlight has video, is not blocked and the call is live.
        // Any other case, including no spotlight at all, falls back to the avatar and status text.
        if (spotlight != null && spotlight.video && !spotlight.blocked && call.live) {
            GroupTile(spotlight, video, Modifier.fillMaxSize())
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Without a spotlight participant, the avatar uses the group's name and photo.
                Avatar(
                    spotlight?.name ?: call.groupName,
                    size = 48.dp,
                    imagePath = spotlight?.photo ?: call.groupPhoto,
                )
                Text(
                    callBarText(call.asBarCall(), now),
                    color = Brand.text, fontSize = 11.sp, lineHeight = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Preview of the group call chrome in the default palette. */
@Preview
@Composable
private fun GroupChromePreview() = QChatTheme(QAppearance()) { ChromeSample() }

/** Preview of the group call chrome in the Glacier palette. */
@Preview
@Composable
private fun GroupChromeGlacierPreview() = QChatTheme(QAppearance(palette = QPalettes.glacier)) { ChromeSample() }

/** Compact pill banner for a running group call: participant count, an audio or
 * video icon, and a tap to join or open the call. */
@Composable
fun GroupCallBanner(
    participants: Int,
    video: Boolean,
    inCall: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same text is used for the visible label and the accessibility description, so both
    // always match.
    val text = groupCallBannerText(participants, video, inCall)
    Box(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The two backgrounds are drawn in order: the 85% surface first, then a 14% success tint
        // over it. Clipping comes before them so both are rounded. Clickable comes before padding,
        // so the touch area includes the padding.
        Row(
            Modifier
                .clip(CircleShape)
                .background(Brand.surface.copy(alpha = 0.85f))
                .background(Brand.success.copy(alpha = 0.14f))
                .border(1.dp, Brand.success.copy(alpha = 0.5f), CircleShape)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .semantics { contentDescription = text },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            QIcon(
                if (video) QIcons.video else QIcons.calls,
                size = 15.dp,
                tint = Brand.success,
            )
            Text(
                text,
                color = Brand.text,
                style = qFont(TextStyle(
                    fontSize = 13.sp, lineHeight = 18.sp,
                    fontWeight = FontWeight.Medium,
                    fontFeatureSettings = "tnum")),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** One group call history entry: icon, label and start time, with missed calls
 * (incoming and never joined) tinted as danger. Tapping calls the group. */
@Composable
fun GroupCallRecordRow(r: GroupCallRecord, onClick: () -> Unit) {
    // Outgoing calls are never counted as missed, even if they were not joined; only incoming
    // calls that were not joined are.
    val missed = !r.joined && !r.outgoing
    val label = groupCallRowText(r)
    // startedAt is read as epoch milliseconds and formatted as a short time using the device's
    // default locale and time zone each time the row composes.
    val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(r.startedAt.toLong()))
    val tint = if (missed) Brand.danger else Brand.soft
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Row(
            Modifier
                .widthIn(max = 320.dp)
                .clip(CircleShape)
                .background(if (missed) Brand.danger.copy(alpha = 0.1f) else Brand.card.copy(alpha = 0.7f))
                .border(1.dp, if (missed) Brand.danger.copy(alpha = 0.45f) else Brand.line, CircleShape)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics {
                    // The spoken description joins the label and time with an action hint, because
                    // the row itself only shows an icon and two texts.
                    contentDescription = "$label at $time. Call the group"
                }
                .padding(horizontal = 12.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            QIcon(if (r.video) QIcons.video else QIcons.group, tint = tint, size = 13.dp)
            // A weight without fill lets the label shrink and show an ellipsis so the time stays
            // visible. The row still stays only as wide as its content, up to 320 dp.
            Text(label, modifier = Modifier.weight(1f, fill = false), color = if (missed) Brand.danger else Brand.text, style = qFont(TextStyle(fontSize = 11.sp, lineHeight = 16.sp)), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(time, color = Brand.dim, fontSize = 10.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * Builds a record for the previews from the given flags, duration and count; the other positional
 * fields are fixed.
 */
private fun previewRecord(joined: Boolean, outgoing: Boolean, video: Boolean, secs: UInt, people: UInt) =
    GroupCallRecord(1L, ByteArray(32), ByteArray(16), video, outgoing, joined, 0uL, secs, people)

/**
 * Stacks every piece of the chrome in one column for the previews, with callbacks that do nothing.
 */
@Composable
private fun ChromeSample() {
    Column(
        Modifier.background(Brand.bg),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val call = previewGroupCall()
        // A fixed nowMs keeps the bar's time text the same on every preview render.
        OngoingCallBar(call.asBarCall(), {}, {}, {}, nowMs = 222_000L)
        // Banner variants: audio, join with video, already in the call.
        GroupCallBanner(5, video = false, inCall = false, onClick = {})
        GroupCallBanner(3, video = true, inCall = false, onClick = {})
        GroupCallBanner(4, video = false, inCall = true, onClick = {})
        // The three rows cover an outgoing joined audio call, an incoming joined video call and an
        // incoming call that was not joined, which gets the danger tint.
        GroupCallRecordRow(previewRecord(true, true, false, 222u, 5u), onClick = {})
        GroupCallRecordRow(previewRecord(true, false, true, 3900u, 2u), onClick = {})
        GroupCallRecordRow(previewRecord(false, false, false, 0u, 0u), onClick = {})
        Box(Modifier.padding(12.dp).size(FloatWidth, FloatHeight), contentAlignment = Alignment.TopStart) {
            // Shows the floating tile's look at its real size, with no video renderer, so only the
            // tile's own content appears.
            GroupTile(call.tiles.first(), video = null, modifier = Modifier.fillMaxSize(), pinned = true)
        }
        Box(Modifier.padding(12.dp).size(180.dp, 320.dp), contentAlignment = Alignment.TopStart) {
            // A tile with an empty name shows how GroupTile handles a blank participant on a
            // larger surface.
            GroupTile(CallTile(id = "x", name = ""), video = null, modifier = Modifier.fillMaxSize())
        }
    }
}

// Floating tile size.
private val FloatWidth = 104.dp
/**
 * Changing these sizes changes both the draggable tile and its preview box.
 */
private val FloatHeight = 148.dp
