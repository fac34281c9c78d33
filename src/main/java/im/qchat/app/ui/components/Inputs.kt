/*
 * Compose input widgets drawn from the Brand palette: a text field with focus and error states, a
 * PIN numpad, a single-choice pill row, an animated switch, and a wrapper that changes how text
 * fields start the keyboard. None of the widgets stores the value it shows. The caller passes the
 * value in, gets changes through a callback, and must pass the new value back before the UI
 * changes. The field, numpad keys, pills and switch each remember their own
 * MutableInteractionSource. The field, keys and pills read pressed or focused state from it on
 * every recomposition and pick their colours from that. IncognitoKeyboard affects only the text
 * fields placed inside it, and it does so by rewriting their input-method requests.
 */
package im.qchat.app.ui.components

import android.view.inputmethod.EditorInfo
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.qFont

// --- Text selection (caret + range wash) ----------------------------------------------------------

/** A text-selection palette tuned to the accent: a solid handle plus a 0.35 accent wash for the
    selected range. */
val QSelectionColors: TextSelectionColors
    /**
     * Because this is a composable getter, every read builds a new palette instead of returning a
     * stored one. The handle and the selected range share a hue, and only the alpha tells them
     * apart.
     */
    @Composable get() = TextSelectionColors(
        handleColor = Brand.accent,
        backgroundColor = Brand.accent.copy(alpha = 0.35f),
    )

// --- QInput: a dark `surface` field with a `line` border that turns accent on focus, or danger at 0.6
// on error; rounded 12dp, optional start icon and placeholder; an optional uppercase label above and
// an error message below; a soft glow behind it while focused.

/** A single-line (or multi-line) dark input. */
@Composable
fun QInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    modifier: Modifier = Modifier,
    error: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    icon: QIconDef? = null,
    enabled: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // This same source is handed to BasicTextField as its interactionSource, which is what lets
    // `focused` change at all. Remembering it keeps focus tracking alive across recompositions.
    val focusInteraction = remember { MutableInteractionSource() }
    val focused by focusInteraction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)

    // Reactive border: focus wins, then error, then the base line.
    val border = when {
        // Example: a field that has an error and is focused shows the accent border. The error
        // then shows only in the red message below the field, and the danger border returns when
        // focus leaves.
        focused -> Brand.accent
        error != null -> Brand.danger.copy(alpha = 0.6f)
        else -> Brand.line
    }

    // The 6dp gap is added only between children that are present, so with no label and no error
    // the column holds just the field.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Kotlin's uppercase() uses locale-invariant rules, so the label's casing does not depend
        // on the device language.
        if (label != null) {
            Text(
                label.uppercase(),
                color = Brand.soft,
                style = qFont(TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.3.em, lineHeight = 15.sp)),
            )
        }

        // The accent selection palette is provided only around this field, not to the rest of the
        // screen.
        CompositionLocalProvider(LocalTextSelectionColors provides QSelectionColors) {
            // Autocorrect is turned off for every field, whatever keyboardType is. maxLines
            // defaults from singleLine, so singleLine = false with no maxLines gives unlimited
            // lines. In the modifier chain, qGlow comes before clip so the clip does not cut it
            // off, and the border comes after the background so it draws on top of the fill.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                enabled = enabled,
                singleLine = singleLine,
                minLines = minLines,
                maxLines = maxLines,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction, autoCorrectEnabled = false),
                keyboardActions = keyboardActions,
                interactionSource = focusInteraction,
                visualTransformation = visualTransformation,
                textStyle = qFont(TextStyle(color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)),
                cursorBrush = SolidColor(Brand.accent),
                modifier = Modifier
                    .fillMaxWidth()
                    .qGlow(shape, Brand.glowSoft, blur = 40.dp, enabled = focused)
                    .clip(shape)
                    .background(Brand.surface)
                    .border(1.dp, border, shape),
                decorationBox = { innerTextField ->
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The icon takes 18dp plus the row's 10dp gap, and the text area gets what
                        // is left.
                        if (icon != null) {
                            QIcon(icon, size = 18.dp, tint = Brand.dim)
                        }
                        // The placeholder and the real text field share this Box, so the
                        // placeholder sits exactly where typed text will appear. weight(1f)
                        // stretches the Box to fill the rest of the row.
                        Box(Modifier.weight(1f)) {
                            // Placeholder shows only while the field is empty.
                            if (value.isEmpty() && placeholder != null) {
                                // The check uses the raw value, not the transformed one. With a
                                // password transformation, the placeholder disappears as soon as
                                // one character exists, even though that character is masked.
                                Text(placeholder, color = Brand.dim, fontSize = 14.sp, lineHeight = 20.sp)
                            }
                            innerTextField()
                        }
                    }
                },
            )
        }

        // The message shows whenever error is non-null, even while the field is focused and its
        // border is accent.
        if (error != null) {
            Text(error, color = Brand.danger, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}

// --- Numpad ---------------------------------------------------------------------------------------

/**
 * A 1-2-3 / 4-5-6 / 7-8-9 / blank-0-backspace pad for the PIN screens. Each key is a 72dp circle with
 * a 1dp `line` ring on a `card/70` fill (lit to an accent tint + accent ring when pressed), scaling
 * down slightly on press.
 */
@Composable
fun Numpad(
    onKey: (String) -> Unit,
    modifier: Modifier = Modifier,
    onBackspace: (() -> Unit)? = null,
) {
    // With 72dp keys and 16dp gaps, each row is 3×72 + 2×16 = 248dp wide, and the rows are centred
    // under each other.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // onKey receives the digit as its one-character string, not as a number.
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9")).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                row.forEach { d -> NumpadKey(digit = d, onClick = { onKey(d) }) }
            }
        }
        // The empty 72dp Spacer fills the bottom-left slot so that 0 lines up under 8.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Spacer(Modifier.size(72.dp))
            NumpadKey(digit = "0", onClick = { onKey("0") })
            // Backspace: the slot on the bottom-right. A borderless 72dp circle whose icon changes tint
            // on press.
            val interaction = remember { MutableInteractionSource() }
            // Backspace keeps its own interaction source, so pressing it changes only its own icon
            // tint and lights no digit key.
            val pressed by interaction.collectIsPressedAsState()
            // If onBackspace is null, the slot still reacts to a tap and is announced as a
            // "Delete" button, but the tap calls nothing.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .pressScale(interaction, pressedScale = 0.95f)
                    .clip(CircleShape)
                    .clickable(interactionSource = interaction, indication = null, role = Role.Button) { onBackspace?.invoke() }
                    .semantics { contentDescription = "Delete" },
                contentAlignment = Alignment.Center,
            ) {
                // The icon goes from dim to soft while pressed, because this key has no fill or
                // ring to light up.
                QIcon(QIcons.backspace, size = 24.dp, tint = if (pressed) Brand.soft else Brand.dim)
            }
        }
    }
}

/** One numpad key: a `card/70` fill with a `line` ring, turning to an accent wash with an accent/50
    ring while pressed. */
@Composable
private fun NumpadKey(digit: String, onClick: () -> Unit) {
    // Each key remembers its own source, so a press lights only the key under the finger. The
    // fixed digit lists keep each key in the same position across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val shape = CircleShape
    Box(
        modifier = Modifier
            .size(72.dp)
            .pressScale(interaction, pressedScale = 0.95f)
            .clip(shape)
            .background(if (pressed) Brand.accent.copy(alpha = 0.20f) else Brand.card.copy(alpha = 0.70f))
            .border(1.dp, if (pressed) Brand.accent.copy(alpha = 0.50f) else Brand.line, shape)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Line height equals the font size, so the digit stays vertically centred inside the 72dp
        // circle.
        Text(digit, color = Brand.text, fontSize = 24.sp, fontWeight = FontWeight.Light, lineHeight = 24.sp)
    }
}

// --- PillSelect ("pills") -------------------------------------------------------------------------

/**
 * A row of mutually-exclusive rounded pills. The active pill has an accent ring on a translucent
 * accent wash with a glow behind it; the rest are quiet text on a faint highlight hairline.
 * `Sm` → 11sp text, 12dp x 4dp padding; `Md` → 12sp text, 16dp x 6dp padding.
 */
@Composable
fun PillSelect(
    options: List<PillOption>,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    size: PillSize = PillSize.Md,
) {
    // selectableGroup on the row, together with Role.RadioButton on each pill, lets accessibility
    // services treat the pills as one single-choice group. FlowRow moves pills that do not fit
    // onto the next line, with the same 8dp gap.
    FlowRow(
        modifier = modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (opt in options) {
            // A pill is active when its value equals `value` as a string. If nothing matches, no
            // pill is active, and if two options share a value, both are active.
            val active = opt.value == value
            // Remembered state inside the loop is tied to the loop position, so each pill slot
            // keeps its own pressed tracking.
            val interaction = remember { MutableInteractionSource() }
            val pressed by interaction.collectIsPressedAsState()
            // Only Sm picks the smaller sizes, and any other PillSize value gets the Md sizes.
            val textSize = if (size == PillSize.Sm) 11.sp else 12.sp
            val padH = if (size == PillSize.Sm) 12.dp else 16.dp
            val padV = if (size == PillSize.Sm) 4.dp else 6.dp
            val pillShape = CircleShape
            Box(
                modifier = Modifier
                    .pressScale(interaction, pressedScale = 0.95f)
                    .qGlow(pillShape, enabled = active)
                    .clip(pillShape)
                    .background(if (active) Brand.accent.copy(alpha = 0.20f) else Color.Transparent)
                    .border(
                        1.dp,
                        when {
                            // An active pill keeps its full accent ring even while pressed.
                            // Pressing an inactive pill only previews it, with a 30% accent ring.
                            active -> Brand.accent
                            pressed -> Brand.accent.copy(alpha = 0.30f)
                            else -> Brand.highlight.copy(alpha = 0.10f)
                        },
                        pillShape,
                    )
                    .selectable(
                        selected = active,
                        interactionSource = interaction,
                        indication = null,
                        role = Role.RadioButton,
                        onClick = { onChange(opt.value) },
                    )
                    .padding(horizontal = padH, vertical = padV),
            ) {
                // Active and pressed pills both use soft text, and only idle inactive pills use
                // dim.
                Text(
                    opt.label,
                    color = if (active) Brand.soft else if (pressed) Brand.soft else Brand.dim,
                    fontSize = textSize,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}

// --- Toggle ---------------------------------------------------------------------------------------

/**
 * The accent pill toggle. Off: highlight/15 track. On: accent track with a glow. The white handle
 * slides to the right when checked; track colour and handle position animate over 200ms.
 */
@Composable
fun QToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
) {
    // The track cross-fades over 200ms between accent and highlight at 15%, so a fast double tap
    // reverses the animation from wherever it has reached.
    val track by animateColorAsState(
        if (checked) Brand.accent else Brand.highlight.copy(alpha = 0.15f),
        tween(200), label = "track",
    )
    // The track is 48dp wide and the handle 20dp. At 4dp the handle leaves a 4dp gap on the left,
    // and at 24dp it leaves 48 − 24 − 20 = 4dp on the right. Vertically, CenterStart places it (28
    // − 20) / 2 = 4dp from the top.
    val handleX by animateDpAsState(if (checked) 24.dp else 4.dp, tween(200), label = "thumb")
    // The source goes only to toggleable with no indication, so a press changes nothing on screen.
    val interaction = remember { MutableInteractionSource() }
    // When disabled, the switch fades to 40% and toggleable is turned off, so taps do not reach
    // onCheckedChange. A content description is added only if one is given; otherwise no
    // description is set here.
    Box(
        modifier = modifier
            .size(width = 48.dp, height = 28.dp)
            .qAlpha(if (enabled) 1f else 0.40f)
            .qGlow(CircleShape, Brand.glow, enabled = checked)
            .clip(CircleShape)
            .background(track)
            .toggleable(value = checked, interactionSource = interaction, indication = null, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .then(if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The shadow and the white circle share the handle's 20dp bounds and move together with
        // the offset.
        Box(
            modifier = Modifier
                .offset(x = handleX)
                .size(20.dp)
                .shadow(2.dp, CircleShape)
                .background(Color.White, CircleShape),
        )
    }
}

// --- IncognitoKeyboard ----------------------------------------------------------------------------

/**
 * While [enabled], text fields inside [content] ask the IME not to learn from what is typed
 * ([EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING]); otherwise the input method starts unchanged.
 * Renders [content] unchanged.
 */
@Composable
fun IncognitoKeyboard(enabled: Boolean, content: @Composable () -> Unit) {
    // The interceptor reads `on` each time a text field starts an input method, so the enabled
    // value at that moment decides which path is taken.
    val on by rememberUpdatedState(enabled)
    InterceptPlatformTextInput(
        interceptor = PlatformTextInputInterceptor { request, nextHandler ->
            if (!on) {
                // When disabled, the original request goes through unchanged.
                nextHandler.startInputMethod(request)
            } else {
                // The original request fills outAttributes first, for example from
                // KeyboardOptions, and only then is the flag ORed in. Setting the flag before that
                // call could let the original request replace imeOptions. OR keeps the IME action
                // bits that are already set.
                val incognitoRequest = PlatformTextInputMethodRequest { outAttributes ->
                    val connection = request.createInputConnection(outAttributes)
                    outAttributes.imeOptions = outAttributes.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                    connection
                }
                // The wrapped request is passed down the chain, so any outer interceptor still
                // runs.
                nextHandler.startInputMethod(incognitoRequest)
            }
        },
        content = content,
    )
}
