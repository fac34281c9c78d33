package im.qchat.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.ProvideQText
import im.qchat.app.ui.theme.QText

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
    // Blank or whitespace-only text never counts as sendable. The same flag gates both the send
    // button and the keyboard's Send action, so the two always agree.
    val canSend = !disabled && value.isNotBlank()
    // This source is shared with the text field, so focus on the field drives the glow and the
    // accent border of the pill.
    val fieldSrc = remember { MutableInteractionSource() }
    val focused by fieldSrc.collectIsFocusedAsState()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // An overlay replaces the attach button and the input field.
        if (overlay != null) {
            overlay()
        } else {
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
            // The start padding shrinks to 6dp when the sticker button is present, because that
            // button brings its own 4dp gap. Otherwise the text starts 16dp in.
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
                if (onStickers != null) {
                    // This state is remembered inside the condition. If onStickers switches
                    // between null and non-null, it is created afresh.
                    val stSrc = remember { MutableInteractionSource() }
                    val stPressed by stSrc.collectIsPressedAsState()
                    // There is no ripple here; pressed feedback comes only from the icon tint,
                    // driven by stPressed. The content description follows stickersOpen, so it
                    // names the action a tap will take.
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
                    // The field is single-line with an IME Send action. That action fires whatever
                    // the button's state is, so it is guarded by canSend.
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        enabled = !disabled,
                        singleLine = true,
                        textStyle = QText.body.copy(color = Brand.ink),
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
                                // The placeholder checks for empty, not blank. Typing only spaces
                                // hides it even though sending stays disabled.
                                if (value.isEmpty()) {
                                    Text(placeholder, style = QText.body, color = Brand.dim)
                                }
                                // The inner field is drawn after the placeholder so the cursor and
                                // text sit above it.
                                inner()
                            }
                        },
                    )
                }
                // As with the sticker button, the camera button has no ripple and shows presses by
                // brightening its tint.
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
        // The alternative action appears only while the text is blank, whitespace included.
        // Without it, the send button stays in place but is dimmed and disabled.
        if (emptyAction != null && value.isBlank()) {
            emptyAction()
        } else {
            // This source feeds pressScale as well as clickable, so the button shrinks to 95%
            // while held. The 0.4 alpha when unsendable matches the disabled attach button.
            val sendSrc = remember { MutableInteractionSource() }
            Box(
                Modifier
                    .size(44.dp)
                    .pressScale(sendSrc, pressedScale = 0.95f, alpha = if (canSend) 1f else 0.4f)
                    .qGlow(CircleShape, active = canSend)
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
