package im.qchat.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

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
    // Saveable, so the draft survives configuration changes and activity recreation.
    var text by rememberSaveable { mutableStateOf("") }

    Composer(
        text,
        { text = it },
        {
            val t = text.trim()
            // Whitespace-only drafts, or sends while disabled, do nothing and keep the draft;
            // otherwise the trimmed text is sent and the field cleared.
            if (t.isNotEmpty() && !disabled) {
                onSend(t)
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
