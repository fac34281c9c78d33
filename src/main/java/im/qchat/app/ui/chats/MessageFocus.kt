/*
 * Draws the long-press focus overlay for one chat message, driven by a shared MessageFocusState
 * that holds the message, its anchor rectangle, the visible, opened and full flags and an
 * animatable progress value. An effect animates progress up on open and back down on close, then
 * calls finishClose. The same progress value drives the dimmer, the pop-in of the reaction row and
 * action menu, the bubble scale bump and focusBlur. FocusLayout measures the bubble copy, bar and
 * menu as three content slots and places them around the anchor. Each pass re-reads the message
 * through the live callback, and if the message is gone the overlay closes.
 */
package im.qchat.app.ui.chats

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.ReactionBar
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.theme.Brand
import im.qchat.core.Message
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Durations in milliseconds of the progress tweens used when opening and closing.
 */
private const val OPEN_MS = 180
private const val CLOSE_MS = 150

// Actions that stay available on a view-once message.
private val VIEW_ONCE_ACTIONS = setOf("Reply", "Delete")

// API 31+ only: in full mode, blurs the modified content by up to 20dp,
// scaled with the focus progress. Below 31 the content is left as is.
fun Modifier.focusBlur(state: MessageFocusState): Modifier =
    if (state.full && Build.VERSION.SDK_INT >= 31) {
        // The block runs in the layer phase, so changes to progress update the blur radius without
        // recomposing the modified content.
        graphicsLayer {
            // The radius is in pixels, for example 20dp × 0.5 progress gives 10dp, which is 30px
            // at density 3.
            val r = 20.dp.toPx() * state.progress.value
            // Radii of half a pixel or less set no effect, so a fully closed focus (progress 0)
            // leaves the content without a render effect.
            renderEffect = if (r > 0.5f) {
                BlurEffect(r, r, TileMode.Clamp)
            } else {
                null
            }
        }
    } else {
        // Quick mode and API levels below 31 return the receiver unchanged, so the chain gets no
        // extra layer.
        this
    }

/**
 * Non-view-once messages get the list back as is. View-once messages keep only the actions whose
 * label exactly matches an entry of VIEW_ONCE_ACTIONS, in their original order.
 */
fun List<FocusAction>.allowedFor(m: Message): List<FocusAction> =
    if (!m.viewOnce) this else filter { it.label in VIEW_ONCE_ACTIONS }

/**
 * Long-press focus surface.
 *  - quick: the reaction row and a "+" button pop in next to the anchored
 *    message;
 *  - full (after "+"): whole-screen dimmer, the message copy with a small
 *    scale bump, the reaction bar above and the actions below.
 * Closing plays the reverse animation before the close is finished.
 */
@Composable
fun MessageFocusOverlay(
    state: MessageFocusState,
    reactions: List<String>,
    live: (Long) -> Message?,
    canReact: (Message) -> Boolean,
    // Actions per message: receives the live resolved message and returns
    // its action set.
    actions: (Message) -> List<FocusAction>,
    onReact: (Message, String?) -> Unit,
    bubble: @Composable (Message) -> Unit,
) {
    // This is the overlay's own offset in root coordinates, updated on every placement. It is
    // Offset.Zero until the first placement.
    var root by remember { mutableStateOf(Offset.Zero) }
    // Open: progress 0 → 1. Close: progress back to 0, then finish the close.
    LaunchedEffect(state.visible, state.opened) {
        // With no message there is nothing to animate. Because the keys are visible and opened,
        // any change restarts the effect and cancels a running animation.
        if (state.message == null) return@LaunchedEffect
        if (state.visible) {
            // Snapping to 0 first makes every open start from hidden, even when an earlier close
            // was cut off partway.
            state.progress.snapTo(0f)
            state.progress.animateTo(1f, tween(OPEN_MS, easing = FastOutSlowInEasing))
        } else {
            // If the keys change while this runs, animateTo is cancelled and finishClose is never
            // reached.
            state.progress.animateTo(0f, tween(CLOSE_MS, easing = FastOutSlowInEasing))
            state.finishClose()
        }
    }

    // This is a snapshot for this composition. It stays non-null through the close animation until
    // finishClose runs.
    val m = state.message
    // Back is handled only while visible, so a back press during the close animation falls through
    // to other handlers.
    BackHandler(enabled = m != null && state.visible) { state.close() }

    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { root = it.positionInRoot() },
    ) {
        if (m != null) {
            // Re-resolve the message on every pass; close if it is gone.
            val ic = live(m.id)
            // The effect is keyed on the null check, so close is called once when the message
            // disappears, not on every recomposition.
            LaunchedEffect(ic == null) { if (ic == null) state.close() }
            // Falling back to the snapshot keeps the last known copy on screen while the close
            // animation plays.
            val target = ic ?: m
            val full = state.full
            // This is the emoji of the first reaction flagged as the user's own, or null if there
            // is none.
            val mine = target.reactions.firstOrNull { it.mine }?.emoji
            val canPick = canReact(target)
            // Picking the current own reaction again removes it.
            val pick = { e: String ->
                state.close { onReact(target, if (e == mine) null else e) }
            }
            // Lighter dim on API 31+, where the content behind is blurred.
            val dimAlpha = if (!full) 0f
            else if (Build.VERSION.SDK_INT >= 31) 0.35f else 0.7f

            // Backdrop dimmer; a tap on it closes the focus.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // In quick mode dimAlpha is 0, so the layer is invisible but it still
                        // receives taps and closes the focus.
                        alpha = state.progress.value
                    }
                    .background(Color.Black.copy(alpha = dimAlpha))
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            awaitFirstDown()
                            // waitForUpOrCancellation returns null when the gesture is cancelled
                            // or the pointer leaves the bounds, so a drag off the backdrop does
                            // not close.
                            if (waitForUpOrCancellation() != null) state.close()
                        }
                    }
                    .semantics(mergeDescendants = false) {
                        contentDescription = "Close"
                    },
            )

            // This converts the anchor from root coordinates into this overlay's local space,
            // which is the space FocusLayout places in.
            val anchor = state.anchor.translate(-root)
            val own = target.outgoing
            // Actions are resolved only in full mode. Quick mode passes an empty list, so no menu
            // appears.
            val menuActions = if (full) actions(target) else emptyList()

            FocusLayout(
                anchor = anchor,
                own = own,
                full = full,
                bubble = {
                    if (full) {
                        // Scrollable copy of the message; the edges fade out
                        // while there is more content to scroll to.
                        val scroll = rememberScrollState()
                        Box(
                            Modifier
                                .graphicsLayer {
                                    // The copy grows from 1.0 at progress 0 to 1.03 at progress 1.
                                    val s = 1f + 0.03f * state.progress.value
                                    scaleX = s
                                    scaleY = s
                                    // The pivot is the bubble's outer horizontal edge (right for
                                    // own messages, left for others) at its vertical centre, so
                                    // the copy grows away from that side.
                                    transformOrigin = TransformOrigin(
                                        if (own) 1f else 0f,
                                        0.5f,
                                    )
                                    // Offscreen compositing keeps the DstIn gradients below
                                    // masking only this layer's pixels and not what is drawn
                                    // behind the overlay.
                                    compositingStrategy =
                                        CompositingStrategy.Offscreen
                                }
                                .drawWithContent {
                                    drawContent()
                                    val fade = 24.dp.toPx()
                                    // The bottom 24dp band fades out only while more content lies
                                    // below. DstIn scales the content's alpha by the gradient,
                                    // from opaque at the top of the band to transparent at the
                                    // bottom.
                                    if (scroll.value < scroll.maxValue) {
                                        drawRect(
                                            brush = Brush.verticalGradient(
                                                listOf(Color.Black, Color.Transparent),
                                                startY = size.height - fade,
                                                endY = size.height,
                                            ),
                                            topLeft = Offset(0f, size.height - fade),
                                            blendMode = BlendMode.DstIn,
                                        )
                                    }
                                    // The top band fades only after scrolling down, going from
                                    // transparent at the edge to opaque 24dp in.
                                    if (scroll.value > 0) {
                                        drawRect(
                                            brush = Brush.verticalGradient(
                                                listOf(Color.Transparent, Color.Black),
                                                startY = 0f,
                                                endY = fade,
                                            ),
                                            size = Size(size.width, fade),
                                            blendMode = BlendMode.DstIn,
                                        )
                                    }
                                }
                                .verticalScroll(scroll),
                        ) {
                            bubble(target)
                        }
                    }
                },
                // Reaction row, plus the "+" button that switches to full.
                bar = {
                    if (canPick || !full) {
                        // In full mode without reaction rights the bar slot is empty, so
                        // FocusLayout reserves no height for it.
                        Row(
                            Modifier.popIn(state, own, fromBelow = false),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            if (canPick) {
                                ReactionBar(
                                    reactions,
                                    mine,
                                    pick,
                                    Modifier.width(248.dp),
                                )
                            }
                            if (!full) {
                                // The "+" button exists only in quick mode and switches the same
                                // state into full mode for this message.
                                PlusButton(onClick = { state.openFull(target) })
                            }
                        }
                    }
                },
                menu = {
                    if (full && menuActions.isNotEmpty()) {
                        // The picked action's onClick is passed to state.close instead of being
                        // called here.
                        ActionMenu(
                            actions = menuActions,
                            modifier = Modifier.popIn(state, own, fromBelow = true),
                            onPick = { a -> state.close(a.onClick) },
                        )
                    }
                },
            )
        }
    }
}

// Full: bubble at the anchor (clamped between bar and menu), bar above,
// menu below. Quick: only the bar, above the anchor or below it if there is
// no room.
@Composable
private fun FocusLayout(
    anchor: Rect,
    own: Boolean,
    full: Boolean,
    bubble: @Composable () -> Unit,
    bar: @Composable () -> Unit,
    menu: @Composable () -> Unit,
) {
    // Safe-drawing insets keep the bar, menu and bubble clear of system bars and cutouts.
    val insets = WindowInsets.safeDrawing
    Layout(
        contents = listOf(bubble, bar, menu),
        modifier = Modifier.fillMaxSize(),
        measurePolicy = MultiContentMeasurePolicy { meas, cs ->
            val bubbles = meas[0]
            val bars = meas[1]
            val menus = meas[2]
            val vw = cs.maxWidth
            val vh = cs.maxHeight
            val pad = 8.dp.roundToPx()
            val gap = 8.dp.roundToPx()
            // minTop and maxBot bound the vertical band available for placement, inside the insets
            // and the 8dp margin.
            val minTop = insets.getTop(this) + pad
            val maxBot = vh - insets.getBottom(this) - pad
            // The bar and menu may use the full width minus both margins and the band's height.
            // The height is kept non-negative on very short screens.
            val unconstrained = Constraints(
                maxWidth = vw - pad * 2,
                maxHeight = (maxBot - minTop).coerceAtLeast(0),
            )
            val barP = bars.firstOrNull()?.measure(unconstrained)
            val menuP = menus.firstOrNull()?.measure(unconstrained)
            val barH = barP?.height ?: 0
            val menuH = menuP?.height ?: 0
            // The bubble is measured at exactly the anchor's width, clamped to the viewport, so
            // the copy matches the original message width.
            val rowW = anchor.width.roundToInt().coerceIn(0, vw)
            // This is the height left after the bar, the menu and two gaps, but never below 96dp.
            // For example, a band of 1806px with a 150px bar, a 600px menu and 22px gaps leaves
            // 1012px.
            val roomForBubble = max(
                maxBot - minTop - barH - menuH - gap * 2,
                96.dp.roundToPx(),
            )
            // In quick mode the bubble slot emits nothing, so the slot list is empty and bubbleP
            // is null.
            val bubbleP = bubbles.firstOrNull()?.measure(
                Constraints(
                    minWidth = rowW,
                    maxWidth = rowW,
                    maxHeight = roomForBubble.coerceAtLeast(0),
                )
            )
            layout(vw, vh) {
                if (full && bubbleP != null) {
                    val bH = bubbleP.height
                    // minY keeps room for the bar above the bubble. maxY keeps room for the menu
                    // below it, and each gap counts only when its neighbour has height.
                    val minY = minTop + barH + (if (barH > 0) gap else 0)
                    val maxY = maxBot - menuH - (if (menuH > 0) gap else 0) - bH
                    // The anchor top is clamped into [minY, maxY]. For example, minY 294, maxY
                    // 1006 and an anchor top of 1200 give 1006. If maxY is below minY, top becomes
                    // minY.
                    val top = anchor.top.roundToInt().coerceIn(minY, max(minY, maxY))
                    // The x position is the anchor's left edge unclamped, so the copy sits exactly
                    // over the original message horizontally.
                    bubbleP.place(anchor.left.roundToInt(), top)
                    if (barP != null) {
                        // The bar sits one gap above the bubble. Since top is at least minY, the
                        // bar stays at or below minTop.
                        barP.place(
                            x = xFor(own, anchor, pad, vw, barP.width),
                            y = top - gap - barP.height,
                        )
                    }
                    if (menuP != null) {
                        // The menu follows one gap below the bubble but is pushed up so it ends no
                        // lower than maxBot, which can make it overlap a tall bubble.
                        menuP.place(
                            x = xFor(own, anchor, pad, vw, menuP.width),
                            y = (top + bH + gap).coerceAtMost(maxBot - menuH),
                        )
                    }
                } else if (barP != null) {
                    // Quick mode puts the bar above the anchor when it fits under minTop.
                    // Otherwise it goes one gap below the anchor, capped so it does not run past
                    // maxBot.
                    val above = anchor.top.roundToInt() - gap - barP.height
                    val y = if (above >= minTop) above
                    else (anchor.bottom.roundToInt() + gap).coerceAtMost(maxBot - barP.height)
                    barP.place(xFor(own, anchor, pad, vw, barP.width), y)
                }
            }
        },
    )
}

// Own: right-aligned with the bubble's right edge; others: starts at the
// bubble's left edge. Clamped to the horizontal margins.
private fun xFor(own: Boolean, anchor: Rect, pad: Int, vw: Int, width: Int): Int {
    // For example, an own message with anchor right 1000, width 700, vw 1080 and pad 22 gives x =
    // 300, which lies inside [22, 358] and stays.
    val x = if (own) anchor.right.roundToInt() - width else anchor.left.roundToInt()
    // If width exceeds vw minus both pads, the range collapses to [pad, pad] and the element
    // starts at the left margin.
    return x.coerceIn(pad, max(pad, vw - pad - width))
}

private fun Modifier.popIn(
    state: MessageFocusState,
    own: Boolean,
    fromBelow: Boolean,
): Modifier = graphicsLayer {
    // Fades in while scaling 0.85 → 1 from the corner next to the bubble.
    val p = state.progress.value
    alpha = p
    // Scale runs linearly from 0.85 at progress 0 to 1.0 at progress 1.
    val s = 0.15f * p + 0.85f
    scaleX = s
    scaleY = s
    // The bar (fromBelow false) pivots on its bottom edge and the menu on its top edge, so each
    // grows out of the side facing the bubble.
    transformOrigin = TransformOrigin(
        pivotFractionX = if (own) 1f else 0f,
        pivotFractionY = if (fromBelow) 0f else 1f,
    )
}

@Composable
private fun PlusButton(onClick: () -> Unit) {
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(Brand.surface)
            .border(1.dp, Brand.line, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "More actions" },
        contentAlignment = Alignment.Center,
    ) {
        QIcon(
            QIcons.plus,
            size = 18.dp,
            tint = Brand.soft,
        )
    }
}

@Composable
private fun ActionMenu(
    actions: List<FocusAction>,
    modifier: Modifier,
    onPick: (FocusAction) -> Unit,
) {
    val panel = RoundedCornerShape(16.dp)
    Column(
        modifier
            .width(224.dp)
            .qGlow(panel, Brand.glowSoft, 40.dp)
            .clip(panel)
            .background(Brand.card.copy(alpha = 0.96f))
            .border(1.dp, Brand.line, panel)
            .padding(vertical = 6.dp),
    ) {
        for (action in actions) {
            // Danger actions tint both the label and the icon with the danger colour. Other
            // actions use text for the label and soft for the icon.
            val tint = if (action.danger) Brand.danger else Brand.text
            Row(
                Modifier
                    .clickable(role = Role.Button, onClick = { onPick(action) })
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                QIcon(action.icon, size = 18.dp,
                    tint = if (action.danger) Brand.danger else Brand.soft)
                // Weight 1 lets the label take the rest of the fixed 224dp row after the icon and
                // spacing.
                Text(
                    text = action.label,
                    modifier = Modifier.weight(1f),
                    color = tint,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
