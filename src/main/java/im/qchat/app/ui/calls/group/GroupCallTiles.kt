/*
 * Lays out the participant tiles of a group call in Compose. GroupTiles branches on the view mode:
 * it orders and caps the tiles with the call helpers, then fills either a row-by-row grid or a
 * stage above a scrolling strip, using GroupTile cells and OverflowTile cells. GroupTile decides
 * per tile between the caller's video slot and an avatar, then overlays a name pill and a pin
 * badge. GroupVideoView binds a LiveKit TextureViewRenderer to one track. No state is kept between
 * calls apart from remembered renderers and scroll position, and taps leave only through onPin and
 * onShowEveryone.
 */
package im.qchat.app.ui.calls.group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import im.qchat.app.call.CallTile
import im.qchat.app.call.ViewMode
import im.qchat.app.call.gridFor
import im.qchat.app.call.orderTiles
import im.qchat.app.call.spotlightTile
import im.qchat.app.call.visibleTiles
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.theme.Brand
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.RendererCommon

/**
 * The adaptive tile layout for a group call: an equal-tile grid, or a
 * speaker-dominant spotlight with a horizontal filmstrip.
 *
 * Everything here is pure presentation built on the [im.qchat.app.call]
 * helpers ([orderTiles]/[visibleTiles]/[gridFor]/[spotlightTile]) — the
 * composition reads [ViewMode], the pin, the speaker and the clock, and owns no
 * media state. Video is used only when a tile has a live feed AND the caller
 * supplied a [video] slot (the host owns the per-track renderers); otherwise the
 * tile renders an avatar.
 */

private val StripHeight = 104.dp
/**
 * With StripHeight this gives each filmstrip tile a fixed portrait size of 80 by 104 dp.
 */
private val StripWidth = 80.dp
/**
 * The filmstrip composes at most this many tiles, and any beyond it are counted into a trailing
 * "+N" cell.
 */
private const val STRIP_MAX = 14

/**
 * A Compose host for one mounted participant feed. Attaches a `TextureViewRenderer`
 * to [track] for its lifetime. [mirror] flips the horizontal transform.
 */
@Composable
fun GroupVideoView(
    track: VideoTrack,
    room: Room,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
) {
    val ctx = LocalContext.current
    // The renderer is keyed on the room only, so a track change reuses the same view and only a
    // new room creates a new one. initVideoRenderer runs once per renderer, and aspect-fill crops
    // the feed to cover the tile.
    val renderer = remember(room) {
        TextureViewRenderer(ctx).also {
            room.initVideoRenderer(it)
            it.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        }
    }
    // Keyed on the renderer, so release runs when the renderer is replaced or leaves composition;
    // runCatching swallows any error raised while releasing.
    DisposableEffect(renderer) {
        onDispose { runCatching { renderer.release() } }
    }
    // Attach the renderer to the track, re-attaching when the track changes;
    // detach on dispose so there is no dangling WebRTC sink.
    DisposableEffect(track, renderer) {
        // A failed attach is swallowed, so the view stays blank instead of crashing composition.
        runCatching { track.addRenderer(renderer) }
        onDispose { runCatching { track.removeRenderer(renderer) } }
    }
    // The factory hands back the remembered renderer instead of building a view, and update
    // reapplies the mirror flag on each recomposition.
    AndroidView(
        factory = { renderer },
        update = { it.setMirror(mirror) },
        modifier = modifier,
    )
}

/**
 * One participant tile — either a live [video] slot or the avatar fallback.
 * [video] is a composable the host supplies to render a feed (typically
 * [GroupVideoView]); pass null to always show the avatar. [onClick] handles
 * taps, or null to make the tile inert. [compact] trims padding/name for dense
 * grids and the filmstrip.
 */
@Composable
fun GroupTile(
    tile: CallTile,
    video: (@Composable (feed: CallTile, modifier: Modifier) -> Unit)?,
    modifier: Modifier = Modifier,
    pinned: Boolean = false,
    compact: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Compact tiles use 12 dp corners and full tiles 16 dp; the same shape clips the background,
    // border and video.
    val shape = RoundedCornerShape(if (compact) 12.dp else 16.dp)
    // Connecting is checked first, so a tile that is both connecting and blocked reads
    // "Connecting…".
    val displayName = when {
        tile.connecting -> "Connecting…"
        tile.blocked -> "Blocked"
        else -> tile.name
    }
    BoxWithConstraints(
        modifier = modifier
            .clip(shape)
            .background(Brush.linearGradient(listOf(Brand.card, Brand.surface)))
            .border(
                width = if (tile.speaking) 2.dp else 1.dp,
                color = if (tile.speaking) Brand.accent else Brand.line,
                shape = shape,
            )
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .semantics {
                // The description joins the flags in a fixed order: a blocked tile with audio off
                // that is pinned reads "Blocked, muted, pinned". Muted is not announced while
                // connecting, the same rule the mic-off icon follows.
                contentDescription = buildString {
                    append(displayName)
                    if (!tile.audio && !tile.connecting) append(", muted")
                    if (tile.speaking) append(", speaking")
                    if (pinned) append(", pinned")
                }
            },
    ) {
        // All three must hold, so a blocked tile never shows video even with a live feed, and a
        // null slot always falls back to the avatar.
        val showVideo = tile.video && !tile.blocked && video != null
        if (showVideo) {
            // The 2 dp inset while speaking matches the 2 dp accent border, so the video does not
            // paint over it.
            video?.invoke(
                tile,
                Modifier
                    .fillMaxSize()
                    .padding(if (tile.speaking) 2.dp else 0.dp)
                    .clip(shape),
            )
        } else {
            // Avatar fallback, sized responsively to the tile.
            val avatarSize = (minOf(maxWidth, maxHeight) * 0.42f).coerceIn(28.dp, 96.dp)
            // The avatar is 42% of the tile's shorter side, clamped to 28–96 dp: a 120 by 200 dp
            // tile gives 50.4 dp, a 50 dp tile gives 21 dp raised to 28, and a 300 dp tile is
            // capped at 96.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // An empty name falls back to "?", and a blocked tile gets no photo, so only the
                // name-based avatar shows.
                Avatar(
                    name = tile.name.ifEmpty { "?" },
                    size = avatarSize,
                    glow = tile.speaking,
                    imagePath = if (tile.blocked) null else tile.photo,
                )
            }
        }

        // Name pill with a mute mark, bottom-left.
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(if (compact) 4.dp else 8.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The mic-off mark follows the same audio-and-not-connecting rule as the spoken
            // "muted".
            if (!tile.audio && !tile.connecting) {
                QIcon(QIcons.micOff, tint = Brand.danger, size = 12.dp)
            }
            // Name is hidden in compact (filmstrip/dense) tiles except the
            // local tile.
            if (!compact || tile.local) {
                // The name text is dropped in compact tiles unless the tile is local, leaving just
                // the mute mark in the pill.
                Text(
                    text = displayName,
                    color = Color.White,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Pinned marker, top-right.
        if (pinned) {
            // A 24 dp dark circle holding a 14 dp pin icon, drawn over the video or avatar.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                QIcon(QIcons.pin, tint = Brand.accent, size = 14.dp)
            }
        }
    }
}

/** The "+N" overflow tile. */
@Composable
private fun OverflowTile(more: Int, modifier: Modifier, onClick: () -> Unit) {
    // Corners stay at 16 dp even when the cell sits in the compact filmstrip, unlike GroupTile.
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(Brand.card.copy(alpha = 0.8f))
            .border(1.dp, Brand.line, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "$more more people. Show everyone" },
        contentAlignment = Alignment.Center,
    ) {
        // The count is shown as given, so more = 5 shows "+5" and is read as "5 more people. Show
        // everyone".
        Text(
            text = "+$more",
            color = Brand.text,
            fontSize = 22.sp,
            lineHeight = 28.sp,
            fontWeight = FontWeight.Light,
        )
    }
}

/**
 * Renders the grid with a capped "+N" overflow cell, or the speaker stage plus
 * a horizontal filmstrip. Tiles are clickable to pin; the overflow cell opens
 * [onShowEveryone].
 */
@Composable
fun GroupTiles(
    tiles: List<CallTile>,
    mode: ViewMode,
    pinned: String?,
    activeSpeaker: String?,
    nowMs: Long,
    video: (@Composable (CallTile, Modifier) -> Unit)?,
    onPin: (id: String) -> Unit,
    onShowEveryone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        // A square box counts as portrait; only a strictly wider box is passed to gridFor as
        // landscape.
        val landscape = maxWidth > maxHeight

        if (mode == ViewMode.Grid) {
            // visibleTiles sees only the count, so which tiles survive the cap depends entirely on
            // the order orderTiles produces from the pin and the clock.
            val ordered = orderTiles(tiles, pinned, nowMs)
            val (shown, more) = visibleTiles(ordered.size)
            val cells = ordered.take(shown)
            // The overflow cell takes a grid slot of its own: if visibleTiles gives 8 shown and 2
            // more, cells holds 8 and the grid is sized for 9 units.
            val units = cells.size + if (more > 0) 1 else 0
            val g = gridFor(units, landscape)
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each row gets weight 1, so rows split the height equally, with 6 dp gaps between
                // them.
                repeat(g.rows) { row ->
                    Row(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Slots are filled row-major: with 3 columns, row 1 column 2 is index 5.
                        // Every slot gets weight 1, so a short last row keeps the same cell width.
                        repeat(g.columns) { col ->
                            val i = row * g.columns + col
                            val cellMod = Modifier.weight(1f).fillMaxHeight()
                            when {
                                i < cells.size -> {
                                    val feed = cells[i]
                                    // Three or more columns switch tiles to compact, and the local
                                    // tile gets no click handler, so the user cannot pin
                                    // themselves.
                                    GroupTile(
                                        tile = feed,
                                        video = video,
                                        modifier = cellMod,
                                        pinned = feed.id == pinned,
                                        compact = g.columns >= 3,
                                        onClick = if (feed.local) null else ({ onPin(feed.id) }),
                                    )
                                }
                                // The overflow cell takes exactly the slot after the last tile,
                                // and any slots the grid has beyond that become empty spacers.
                                i == cells.size && more > 0 ->
                                    OverflowTile(more, cellMod, onShowEveryone)
                                else -> Spacer(cellMod)
                            }
                        }
                    }
                }
            }
        } else {
            // Speaker view: one dominant tile + a horizontal filmstrip.
            val big = spotlightTile(tiles, pinned, activeSpeaker)
            // The spotlight tile is removed from the strip by id so it never appears twice; when
            // there is no spotlight tile nothing is removed.
            val strip = orderTiles(tiles, pinned, nowMs, false).filter { it.id != big?.id }
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // With no spotlight tile there is no weighted child, so the strip sits alone at
                // the top of the column.
                if (big != null) {
                    GroupTile(
                        tile = big,
                        video = video,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        pinned = big.id == pinned,
                        compact = false,
                        onClick = if (big.local) null else ({ onPin(big.id) }),
                    )
                }
                // The strip is left out entirely when no other tiles remain, so a lone spotlight
                // fills the column.
                if (strip.isNotEmpty()) {
                    // The strip has a fixed height and scrolls sideways, with its scroll position
                    // remembered across recompositions.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(StripHeight)
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Only the first STRIP_MAX tiles of the strip order are composed, so tiles
                        // past the cap are never rendered.
                        strip.take(STRIP_MAX).forEach { t ->
                            GroupTile(
                                tile = t,
                                video = video,
                                modifier = Modifier.width(StripWidth).fillMaxHeight(),
                                pinned = t.id == pinned,
                                compact = true,
                                onClick = if (t.local) null else ({ onPin(t.id) }),
                            )
                        }
                        // The overflow cell counts what was cut: 20 strip tiles show 14 tiles
                        // followed by "+6".
                        if (strip.size > STRIP_MAX) {
                            OverflowTile(
                                strip.size - STRIP_MAX,
                                Modifier.width(StripWidth).fillMaxHeight(),
                                onShowEveryone,
                            )
                        }
                    }
                }
            }
        }
    }
}
