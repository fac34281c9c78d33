/*
 * Renders a single-line message input that fills the remaining width of its row, with a
 * placeholder drawn beneath the text. The caller owns the text and passes it in as value; edits
 * flow back through onValueChange. The keyboard's send key is wired to onSend, gated by canSend,
 * and focus is attached only when a requester is supplied.
 */
package im.qchat.app.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.qFont

/**
 * The composer's single-line message field.
 * [disabled] drives [BasicTextField]'s `enabled` flag; the IME send action calls [onSend]
 * only while [canSend] is true.
 */
@Composable
internal fun RowScope.ComposerTextField(
    fieldFocus: FocusRequester?,
    disabled: Boolean,
    canSend: Boolean,
    onSend: () -> Unit,
    value: String,
    onValueChange: (String) -> Unit,
    fieldSource: MutableInteractionSource,
    placeholder: String,
) {
    // Selection colors of the field come from this local.
    CompositionLocalProvider(LocalTextSelectionColors provides QSelectionColors) {
        // The send handler is remembered and keyed on both canSend and onSend, so it is rebuilt
        // whenever either changes. Without those keys it would keep the canSend value from its
        // first composition. The fixed 44dp height is what the decoration's fillMaxHeight fills.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .then(if (fieldFocus != null) Modifier.focusRequester(fieldFocus) else Modifier)
                .semantics { contentDescription = "Message" },
            enabled = !disabled,
            readOnly = false,
            textStyle = qFont(TextStyle(color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(
                onSend = remember<KeyboardActionScope.() -> Unit>(canSend, onSend) { { if (canSend) onSend() } },
            ),
            singleLine = true,
            interactionSource = fieldSource,
            // Cursor in the accent color.
            cursorBrush = SolidColor(Brand.accent),
            decorationBox = { inner ->
                ComposerFieldDecoration(value, placeholder, inner)
            },
        )
    }
}

/** The placeholder, shown while [value] is empty, under the [inner] field. */
@Composable
private fun ComposerFieldDecoration(value: String, placeholder: String, inner: @Composable () -> Unit) {
    // Filling the field's height and aligning CenterStart puts the placeholder and the typed text
    // at the same left, vertically centered spot.
    Box(Modifier.fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
        // The check reads the value passed in rather than any internal field state, so the
        // placeholder tracks exactly what the caller supplies.
        if (value.isEmpty()) {
            // Font size and line height match the field's text style, so only the color differs
            // from typed text.
            Text(placeholder, style = qFont(TextStyle(color = Brand.dim, fontSize = 14.sp, lineHeight = 20.sp)))
        }
        // Because it is emitted after the placeholder, the inner field is drawn on top of it
        // inside the Box.
        inner()
    }
}
