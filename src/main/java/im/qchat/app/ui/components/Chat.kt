/*
 * Builds the Compose pieces of a chat screen: message bubbles with an optional quote and a footer,
 * delivery ticks, attachment tiles, the message composer, reaction pills, a quick-reaction bar and
 * a forwarded label. ChatBubble takes its fill and edge colours from the active bubble style kind
 * and the palette. It then stacks the quote, body and footer through a three-slot custom Layout
 * and pins the footer to the end edge. The stateless Composer is driven by value and
 * onValueChange, and both its keyboard action and its send button are gated by canSend. The
 * stateful overload holds the text itself, trims it and clears it after each send.
 */
package im.qchat.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.BubbleStyle
import im.qchat.app.ui.theme.LocalBubbleStyle
import im.qchat.app.ui.theme.ProvideQText
import im.qchat.app.ui.theme.qFont
import kotlin.math.roundToInt

/**
 * Limits the measured width to [fraction] of the parent's bounded max width.
 * When the parent offers **unbounded** width, the constraints are passed on unchanged.
 */
private fun Modifier.maxWidthFraction(fraction: Float): Modifier = this.layout { measurable, constraints ->
    val c = if (constraints.hasBoundedWidth) {
        // Scales the bounded max width and rounds it; for example, a 400 px max at fraction 0.78
        // gives 312 px.
        val maxW = (constraints.maxWidth * fraction).roundToInt()
        // minWidth is lowered to maxW when it is larger, because a copy with minWidth above
        // maxWidth would not be valid constraints.
        constraints.copy(
            minWidth = minOf(constraints.minWidth, maxW),
            maxWidth = maxW,
        )
    } else {
        // A fraction of unbounded width has no finite value, as inside a horizontal scroll, so the
        // child is measured as the parent allows.
        constraints
    }
    // The child is measured once and the element takes exactly its size, so no extra space is kept
    // beside it.
    val p = measurable.measure(c)
    layout(p.width, p.height) { p.place(0, 0) }
}

// ---- Message bubble text ----

val BubbleTextStyle: TextStyle
    /**
     * A composable getter runs again on every access, so each read builds the style from the
     * current Brand.text instead of a stored value.
     */
    @Composable
    get() = qFont(
        TextStyle(
            color = Brand.text,
            fontSize = 14.sp,
            lineHeight = 22.75.sp,
        ),
    )

/** The message content slot of [ChatBubble], stacked in a column. */
@Composable
private fun ChatBubbleBody(content: @Composable ColumnScope.() -> Unit) {
    // The caller's ColumnScope content becomes the body slot that the bubble layout measures as
    // its middle group.
    Column { content() }
}

/** A message bubble whose shape and fill follow the active [BubbleStyle] + palette. */
@Composable
fun ChatBubble(
    own: Boolean,
    time: String,
    modifier: Modifier = Modifier,
    status: BubbleStatus? = null,
    disappearing: Boolean = false,
    quote: BubbleQuote? = null,
    onQuoteClick: (() -> Unit)? = null,
    highlighted: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Reading the composition local here means a change of bubble style recomposes every bubble.
    val style = LocalBubbleStyle.current
    val p = Brand.palette
    // The shape depends on ownership, so own and other bubbles can differ in shape under the same
    // style.
    val shape = style.shape(own)
    // Resolve the fill by the style's own treatment: the outline style is hollow,
    // the solid style is flat, other styles tint by ownership.
    val fill = when (style.kind) {
        "outline" -> Color.Transparent
        "solid" -> if (own) p.bubbleOwn.compositeOver(p.card) else p.card
        else -> if (own) p.bubbleOwn else p.glass
    }
    // Branch order sets priority: highlighting wins over every style, including solid, which
    // otherwise shows no visible edge.
    val edge = when {
        highlighted -> p.accent.copy(alpha = 0.9f)
        style.kind == "solid" -> Color.Transparent
        style.kind == "outline" -> if (own) p.accent.copy(alpha = 0.7f) else p.dim.copy(alpha = 0.6f)
        own -> p.bubbleOwnBorder
        else -> p.line
    }
    // Own glass bubbles carry a soft accent glow when the palette has haze.
    val glow = own && style.kind == "glass" && p.haze > 0f
    // The End or Start arrangement pushes the width-limited bubble to the right or left side of
    // the full-width row.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (own) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Modifier order matters here. qGlow comes before clip, so its drawing is not cut by the
        // bubble shape. The highlight background is drawn over the fill. Padding comes last, so
        // the border sits on the outer edge and the content sits inside it.
        val bubble = Modifier
            // Never wider than 78 % of the row.
            .maxWidthFraction(0.78f)
            .qGlow(shape, p.accent.copy(alpha = 0.12f), 12.dp, glow)
            .clip(shape)
            .background(fill)
            .background(if (highlighted) p.accent.copy(alpha = 0.25f) else Color.Transparent)
            // Outlined bubbles get a thicker edge.
            .border(if (style.kind == "outline") 1.5.dp else 1.dp, edge, shape)
            .padding(horizontal = 14.dp, vertical = 8.dp)
        // The index in this list is the index into measurables below: 0 is the quote, 1 is the
        // body and 2 is the footer. A null quote emits nothing, so group 0 is empty.
        Layout(
            contents = listOf<@Composable () -> Unit>(
                { if (quote != null) ProvideQText(true) { BubbleQuoteBlock(quote, onQuoteClick) } },
                { ProvideQText(true) { ChatBubbleBody(content) } },
                { ProvideQText(true) { BubbleFooter(time, own, status, disappearing) } },
            ),
            modifier = bubble,
            measurePolicy = remember {
                // Quote, body and footer stack top to bottom; the footer sits at the end edge.
                MultiContentMeasurePolicy { measurables, constraints ->
                    val loose = constraints.copy(minWidth = 0, minHeight = 0)
                    // Each child is measured with zero minimums, so no child is stretched to the
                    // bubble's minimum size before the bubble width is chosen.
                    val quotes = measurables[0].map { it.measure(loose) }
                    val bodies = measurables[1].map { it.measure(loose) }
                    val footers = measurables[2].map { it.measure(loose) }
                    val all = quotes + bodies + footers
                    // The widest child sets the bubble width. For example, a body of 180 px and a
                    // footer of 60 px give 180, clamped into the incoming constraints.
                    val width = (all.maxOfOrNull { it.width } ?: 0)
                        .coerceIn(constraints.minWidth, constraints.maxWidth)
                    // Height is the sum of all children, because nothing overlaps. An empty layout
                    // gets 0 before clamping.
                    val height = all.sumOf { it.height }
                        .coerceIn(constraints.minHeight, constraints.maxHeight)
                    // The measure policy captures no parameters, so the remembered single instance
                    // stays right across recompositions.
                    layout(width, height) {
                        // The running y offset puts each child directly under the one before it.
                        var y = 0
                        (quotes + bodies).forEach {
                            // Quote and body start at the start edge. placeRelative mirrors x in
                            // right-to-left layouts.
                            it.placeRelative(0, y)
                            y += it.height
                        }
                        footers.forEach {
                            // The footer is aligned to the end. In the 180 px example, a 60 px
                            // footer goes at x = 120, and placeRelative mirrors it to the left
                            // side in right-to-left layouts.
                            it.placeRelative(width - it.width, y)
                            y += it.height
                        }
                    }
                }
            },
        )
    }
}

/**
 * A chat bubble whose content is plain [text].
 *
 * @param status the delivery state of the bubble; null shows none.
 * @param disappearing whether the chat this bubble is in has a disappearing-message timer.
 * @param quote the message this bubble replies to; null renders no quote block at all.
 */
@Composable
fun ChatBubble(text: String, own: Boolean, time: String, modifier: Modifier = Modifier, status: BubbleStatus? = null, disappearing: Boolean = false, quote: BubbleQuote? = null) = ChatBubble(own, time, modifier, status, disappearing, quote) { Text(text) }

/**
 * Shows the author and text of a replied-to message, each cut to one line with an ellipsis.
 */
@Composable
fun BubbleQuoteBlock(quote: BubbleQuote, onClick: (() -> Unit)?) {
    val accent = Brand.soft
    // The quote becomes a button only when onClick is given. It is applied after clip, so its
    // press feedback stays inside the rounded corners.
    val interactive = if (onClick != null) Modifier.clickable(role = Role.Button, onClickLabel = "Show the original message", onClick = onClick) else Modifier
        // The inset background and the 2 dp bar are drawn under the padded text. The 12 dp start
        // padding leaves room past the bar.
        Column(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .then(interactive)
                .background(Brand.inset)
                // Accent bar along the left edge of the quote.
                .drawBehind { drawRect(accent, size = Size(2.dp.toPx(), size.height)) }
                .padding(start = 12.dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
        ) {
        // The author name uses the same accent colour as the side bar.
        Text(quote.author, color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The quoted text is dimmed to 70% alpha and kept to one line so a long message cannot
        // grow the quote block.
        Text(quote.text, color = Brand.text.copy(alpha = 0.7f), fontSize = 12.sp, lineHeight = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Lays out the optional timer icon, the time and the ticks left to right with 6 dp gaps.
 */
@Composable
fun BubbleFooter(time: String, own: Boolean, status: BubbleStatus?, disappearing: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The timer icon marks bubbles in chats that have a disappearing-message timer.
        if (disappearing) {
            QIcon(QIcons.timer, size = 11.dp, tint = Brand.dim, contentDescription = "Disappearing")
        }
        Text(time, color = Brand.dim, fontSize = 10.sp, lineHeight = 15.sp)
        // Ticks show only on own messages that have a status, so incoming bubbles never show
        // delivery state.
        if (own && status != null) StatusTicks(status)
    }
}

/**
 * Maps a delivery state to a small indicator with a spoken label: a hollow circle for Sending, a
 * red "!" for Failed, and one or two checks for the others.
 */
@Composable
fun StatusTicks(status: BubbleStatus, modifier: Modifier = Modifier) {
    when (status) {
        // Sending has no icon, only a 10 dp outlined circle.
        BubbleStatus.Sending ->
            Box(
                modifier
                    .size(10.dp)
                    .border(1.dp, Brand.dim, CircleShape)
                    .semantics { contentDescription = "Sending" },
            )
        // Failed uses the danger colour, so it stands apart from the dim time text beside it.
        BubbleStatus.Failed ->
            Text(
                "!",
                modifier.semantics { contentDescription = "Failed to send" },
                color = Brand.danger,
                fontSize = 10.sp,
                lineHeight = 15.sp,
            )
        else -> {
            // Every status that reaches this branch except Sent gets two checks, so both Delivered
            // and Read show doubled.
            val doubled = status != BubbleStatus.Sent
            // Only Read uses the accent tint, which lets Delivered and Read differ by colour
            // alone.
            val tint = if (status == BubbleStatus.Read) Brand.accent else Brand.dim
            // The spoken label falls back to "Sent" for any status this branch does not name.
            val label =
                when (status) {
                    BubbleStatus.Read -> "Read"
                    BubbleStatus.Delivered -> "Delivered"
                    else -> "Sent"
                }
            // With two checks the box widens to 16 dp, which is the 4 dp offset plus the 12 dp
            // icon. A single check fits in 12 dp.
            Box(
                modifier.size(width = if (doubled) 16.dp else 12.dp, height = 12.dp)
                    .semantics { contentDescription = label },
                contentAlignment = Alignment.TopStart,
            ) {
                // The first check sits at the top-start corner. The second one overlaps it.
                QIcon(QIcons.check, size = 12.dp, tint = tint, strokeWidth = 2f)
                if (doubled) {
                    // The second check is shifted 4 dp toward the end, so the two strokes overlap
                    // into a double tick.
                    QIcon(
                        QIcons.check,
                        Modifier.padding(start = 4.dp),
                        size = 12.dp,
                        tint = tint,
                        strokeWidth = 2f,
                    )
                }
            }
        }
    }
}

/**
 * Shows a file row with an icon, a name, a size and an optional progress percentage and bar, and
 * calls onOpen when tapped.
 */
@Composable
fun AttachmentTile(
    fileName: String,
    size: String,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    remote: Boolean = false,
    onOpen: (() -> Unit)? = null,
) {
    // Progress is clamped to 0..1 and turned into a whole percent. For example, 0.456 gives 46 and
    // 1.3 gives 100. A null progress hides both the percentage and the bar.
    val pct = progress?.let { (it.coerceIn(0f, 1f) * 100).roundToInt() }
    // The press state is collected from its own interaction source, because the default indication
    // is turned off and only the border shows the press.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val shape = RoundedCornerShape(12.dp)
    // The tile is capped at 256 dp, and it is clickable only when onOpen is given. While pressed,
    // the border turns to a translucent accent.
    Row(
        modifier = modifier.widthIn(max = 256.dp).fillMaxWidth().clip(shape)
            .background(Brand.inset)
            .border(1.dp, if (pressed) Brand.accent.copy(alpha = 0.4f) else Brand.line, shape)
            .clickable(src, indication = null, enabled = onOpen != null, role = Role.Button) { onOpen?.invoke() }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon shows a download glyph for remote files and a file glyph otherwise.
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(Brand.accent.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) { QIcon(if (remote) QIcons.download else QIcons.file, tint = Brand.soft) }
        // The weight gives the text column all width left after the icon.
        Column(Modifier.weight(1f)) {
            Text(fileName, color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                QIcon(QIcons.lock, size = 10.dp, tint = Brand.dim)
                // The weighted size text pushes the percentage to the end of the line.
                Text(size, color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp, modifier = Modifier.weight(1f), maxLines = 1)
                if (pct != null) Text("$pct%", color = Brand.soft, fontSize = 11.sp, lineHeight = 16.sp)
            }
            // The bar appears only while a percentage exists.
            if (pct != null) {
                Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(4.dp).clip(CircleShape).background(Brand.highlight.copy(alpha = 0.10f))) {
                    // The fill width is the percent as a fraction; for example, 46 fills 0.46 of
                    // the track.
                    Box(Modifier.fillMaxHeight().fillMaxWidth(pct / 100f).clip(CircleShape).background(Brand.accent))
                }
            }
        }
    }
}

// Chat input bar: attach button, text field with optional sticker toggle and camera button,
// and the send button (or an alternative action while the text is blank).
@Composable
fun Composer(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    onAttach: (() -> Unit)? = null,
    onCamera: (() -> Unit)? = null,
    placeholder: String = "Encrypted message",
    disabled: Boolean = false,
    onStickers: (() -> Unit)? = null,
    stickersOpen: Boolean = false,
    fieldFocus: FocusRequester? = null,
    emptyAction: (@Composable () -> Unit)? = null,
    overlay: (@Composable RowScope.() -> Unit)? = null,
) {
    // Blank or whitespace-only text cannot be sent, and nothing can be sent while disabled. The
    // keyboard Send action and the send button both check this flag.
    val canSend = !disabled && value.isNotBlank()
    val fieldSrc = remember { MutableInteractionSource() }
    // The field's focus state drives both the glow and the accent border of the input pill.
    val focused by fieldSrc.collectIsFocusedAsState()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // An overlay replaces the attach button and the input field.
        if (overlay != null) {
            // Only the attach button and the field are replaced. The send button or emptyAction
            // after this block still shows.
            overlay()
        } else {
            // While enabled, the attach circle stays clickable even when onAttach is null, and a
            // tap then does nothing. When disabled it fades to 40% alpha.
            Box(
                Modifier
                    .size(44.dp)
                    .qAlpha(if (disabled) 0.4f else 1f)
                    .clip(CircleShape)
                    .border(1.dp, Brand.line, CircleShape)
                    .clickable(
                        enabled = !disabled,
                        role = Role.Button,
                        onClick = { onAttach?.invoke() },
                    )
                    .semantics { contentDescription = "Attach" },
                contentAlignment = Alignment.Center,
            ) {
                QIcon(QIcons.plus, tint = Brand.soft)
            }
            // Start padding drops to 6 dp when the sticker toggle is present, because the toggle
            // brings its own spacing.
            Row(
                Modifier
                    .weight(1f)
                    .qGlow(CircleShape, Brand.glowSoft, 40.dp, focused)
                    .clip(CircleShape)
                    .background(Brand.surface)
                    .border(1.dp, if (focused) Brand.accent else Brand.line, CircleShape)
                    .padding(start = if (onStickers != null) 6.dp else 16.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The sticker toggle switches its icon and spoken label on stickersOpen, offering
                // the keyboard back while stickers are shown.
                if (onStickers != null) {
                    // The sources are remembered inside the condition, so they exist only while
                    // the toggle is composed.
                    val stSrc = remember { MutableInteractionSource() }
                    val stPressed by stSrc.collectIsPressedAsState()
                    Box(
                        Modifier
                            .padding(end = 4.dp)
                            .size(32.dp)
                            .clip(CircleShape)
                            .clickable(
                                interactionSource = stSrc,
                                indication = null,
                                enabled = !disabled,
                                role = Role.Button,
                                onClick = onStickers,
                            )
                            .semantics { contentDescription = if (stickersOpen) "Show keyboard" else "Stickers" },
                        contentAlignment = Alignment.Center,
                    ) {
                        QIcon(
                            if (stickersOpen) StickerIcons.keyboard else StickerIcons.smiley,
                            size = 20.dp,
                            tint = if (stPressed || stickersOpen) Brand.soft else Brand.dim,
                        )
                    }
                }
                ProvideQText(true) {
                    // The field is single-line and asks the keyboard for a Send action, which
                    // calls onSend only when canSend is true.
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        enabled = !disabled,
                        singleLine = true,
                        textStyle = BubbleTextStyle.copy(color = Brand.ink),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = {
                            if (canSend) onSend()
                        }),
                        modifier = Modifier
                            .weight(1f)
                            .then(if (fieldFocus != null) Modifier.focusRequester(fieldFocus) else Modifier),
                        interactionSource = fieldSrc,
                        cursorBrush = SolidColor(Brand.accent),
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                // The placeholder checks isEmpty, not isBlank, so even typed
                                // spaces hide it.
                                if (value.isEmpty()) {
                                    Text(placeholder, style = BubbleTextStyle, color = Brand.dim)
                                }
                                // The inner field is drawn after the placeholder, so the cursor
                                // and text draw on top of it.
                                inner()
                            }
                        },
                    )
                }
                // The camera button appears only when onCamera is given, and it uses its own press
                // source to tint the icon.
                if (onCamera != null) {
                val camSrc = remember { MutableInteractionSource() }
                val camPressed by camSrc.collectIsPressedAsState()
                Box(
                    Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .clickable(
                            interactionSource = camSrc,
                            indication = null,
                            enabled = !disabled,
                            role = Role.Button,
                            onClick = { onCamera?.invoke() },
                        )
                        .semantics { contentDescription = "Camera" },
                    contentAlignment = Alignment.Center,
                ) {
                    QIcon(
                        QIcons.camera,
                        size = 18.dp,
                        tint = if (camPressed) Brand.soft else Brand.dim,
                    )
                }
                }
            }
        }
        // While the text is blank, including whitespace only, emptyAction takes the place of the
        // send button when one is given.
        if (emptyAction != null && value.isBlank()) {
            emptyAction()
        } else {
            // One source feeds both pressScale and the clickable, so the scale follows real
            // presses on the button.
            val sendSrc = remember { MutableInteractionSource() }
            Box(
                Modifier
                    .size(44.dp)
                    .pressScale(sendSrc, pressedScale = 0.95f, alpha = if (canSend) 1f else 0.4f)
                    .qGlow(CircleShape, enabled = canSend)
                    .clip(CircleShape)
                    .background(Brand.accent)
                    .clickable(
                        interactionSource = sendSrc,
                        indication = null,
                        enabled = canSend,
                        role = Role.Button,
                        onClick = onSend,
                    )
                    .semantics { contentDescription = "Send" },
                contentAlignment = Alignment.Center,
            ) {
                QIcon(QIcons.send, size = 18.dp, tint = Brand.onAccent)
            }
        }
    }
}

// Stateful overload: keeps the typed text and forwards to the stateless Composer.
@Composable
fun Composer(
    onSend: (String) -> Unit,
    modifier: Modifier = Modifier,
    onAttach: (() -> Unit)? = null,
    onCamera: (() -> Unit)? = null,
    placeholder: String = "Encrypted message",
    disabled: Boolean = false,
) {
    // rememberSaveable keeps the draft text across configuration changes and saved-state restores.
    var text by rememberSaveable { mutableStateOf("") }

    Composer(
        text,
        { text = it },
        {
            // The text is trimmed before sending; for example, "  hi " is sent as "hi".
            val t = text.trim()
            // Empty trimmed text or a disabled composer sends nothing, which matches the canSend
            // check in the stateless Composer.
            if (t.isNotEmpty() && !disabled) {
                onSend(t)
                // The field is cleared only after a send, so text is never lost on a skipped send.
                text = ""
            }
        },
        modifier,
        onAttach,
        onCamera,
        placeholder,
        disabled,
    )
}

// Row of reaction pills shown under a chat message; aligned to the end for own messages.
@Composable
fun ReactionPills(
        reactions: List<ReactionChip>,
        own: Boolean,
        onTap: ((ReactionChip) -> Unit)?,
        modifier: Modifier = Modifier,
) {
        // An empty list emits nothing, so no padded empty row takes space under the message.
        if (reactions.isEmpty()) return
        Row(
                modifier = modifier.fillMaxWidth().padding(start = 6.dp, end = 6.dp, top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, if (own) Alignment.End else Alignment.Start),
                verticalAlignment = Alignment.Top,
        ) {
                // Each chip becomes one pill. Chips marked mine get an accent fill and border, the
                // others get card and line colours.
                reactions.forEach { chip ->
                        Row(
                                modifier =
                                        Modifier.clip(CircleShape)
                                                .background(
                                                        if (chip.mine) Brand.accent.copy(alpha = 0.22f)
                                                        else Brand.card.copy(alpha = 0.9f)
                                                )
                                                .border(
                                                        1.dp,
                                                        if (chip.mine) Brand.accent.copy(alpha = 0.6f)
                                                        else Brand.line,
                                                        CircleShape,
                                                )
                                                .then(if (onTap != null) Modifier.clickable(role = Role.Button) { onTap(chip) } else Modifier)
                                                .padding(horizontal = 8.dp, vertical = 2.dp)
                                                .semantics {
                                                        // The spoken label joins the emoji and count, and
                                                        // adds a removal hint for the user's own reaction.
                                                        contentDescription =
                                                                "${chip.emoji} ${chip.count}" +
                                                                        if (chip.mine) ", yours. Tap to remove" else ""
                                                },
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                        ) {
                                Text(chip.emoji, fontSize = 13.sp, lineHeight = 18.sp)
                                // The count is hidden only when the chip is mine with a count of 1
                                // or less. Any reaction from others always shows its number.
                                if (chip.count > 1 || !chip.mine) {
                                        Text(
                                                "${chip.count}",
                                                color = if (chip.mine) Brand.soft else Brand.dim,
                                                fontSize = 11.sp,
                                                lineHeight = 16.sp,
                                                fontWeight = FontWeight.Medium,
                                        )
                                }
                        }
                }
        }
}

/** Horizontal strip of quick-reaction emoji. The selected emoji is highlighted;
 *  tapping any emoji passes it to [onPick]. */
@Composable
fun ReactionBar(
    emoji: List<String>,
    selected: String?,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // SpaceBetween spreads the 44 dp emoji targets evenly across the full-width pill.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .background(Brand.surface)
                .border(1.dp, Brand.line, CircleShape)
                .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One circle is drawn per entry, and an entry is active when it equals selected. A null
        // selected makes none active.
        emoji.forEach { e ->
            val active = e == selected
            // A tap on any circle passes its emoji to onPick, whether or not it is active. Only
            // the spoken verb changes between React and Remove.
            Box(
                modifier =
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(if (active) Brand.accent.copy(alpha = 0.25f) else Color.Transparent)
                        .border(
                            1.dp,
                            if (active) Brand.accent.copy(alpha = 0.7f) else Color.Transparent,
                            CircleShape,
                        )
                        .clickable(role = Role.Button) { onPick(e) }
                        .semantics {
                            // For example, an active entry is read as "Remove" followed by the
                            // emoji.
                            contentDescription = (if (active) "Remove " else "React ") + e
                        },
                contentAlignment = Alignment.Center,
            ) {
                // Each emoji is drawn at 22 sp and centred in its 44 dp circle.
                Text(text = e, fontSize = 22.sp, lineHeight = 26.sp)
            }
        }
    }
}

/** "↪ Forwarded" label for forwarded messages. */
@Composable
fun ForwardedLabel(modifier: Modifier = Modifier) {
    // Shown in the dim colour at 11 sp, with 4 dp below it to separate it from the message that
    // follows.
    Text(
        text = "↪ Forwarded",
        // Read aloud without the arrow symbol.
        modifier = modifier.padding(bottom = 4.dp).semantics { contentDescription = "Forwarded message" },
        color = Brand.dim,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp,
    )
}
