/*
 * Shows a confirmation modal that deletes the user's account once they type a required phrase.
 * Each recomposition recomputes whether the typed text matches. The Done key and the danger button
 * both go through doDelete, which checks busy and the match before launching a coroutine that
 * calls the client's delete and then the local wipe. The busy flag is shared by the input, both
 * buttons and the modal's dismiss handler, so nothing can be edited or closed while the request
 * runs. A failure stores a message in err and clears busy so the user can retry.
 */
package im.qchat.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.Core
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.core
import im.qchat.app.ui.theme.Brand
import im.qchat.core.normalizeUsername
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DeleteAccountModal(
    open: Boolean,
    username: String?,
    onClose: () -> Unit,
) {
    val core = core()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are remembered, so they survive recomposition; close() resets typed and err, while
    // busy is only reset when the delete fails.
    var typed by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Accounts with a username must type their @username; accounts without
    // one fall back to the literal word.
    val need = if (username != null) "@${username}" else "DELETE"
    // Example: with username "alice", typing " @Alice " becomes "Alice" after trimming and
    // stripping the prefix, which equals the username ignoring case. If normalizeUsername throws,
    // runCatching yields null, which can never equal a non-null username.
    val matches = if (username != null) {
        val t = typed.trim().removePrefix("@")
        t.equals(username, ignoreCase = true) ||
            runCatching { normalizeUsername(t) }.getOrNull() == username
    } else {
        // Surrounding spaces are trimmed, but the comparison is case-sensitive, so "delete" does
        // not match.
        typed.trim() == "DELETE"
    }

    fun close() {
        typed = ""
        err = null
        onClose()
    }

    fun doDelete() {
        // The keyboard Done action skips the button's enabled flag, so the match is checked here;
        // the busy check stops a second request from repeated taps or key presses.
        if (busy || !matches) return
        scope.launch {
            busy = true
            err = null
            try {
                // Destroys the server-side account irrevocably.
                core.client.deleteAccount()
                // The server record is gone; tear down every local copy too.
                AccountWipe.wipeAndRestart(context, core)
            } catch (t: Throwable) {
                // Clearing busy re-enables the input and Cancel for a retry; on success busy stays
                // true.
                err = friendlyError(t)
                busy = false
            }
        }
    }

    // Back or outside dismissal is ignored while a request is running, so the modal stays open
    // until it ends.
    QModal(open = open, title = "Delete account", onClose = { if (!busy) close() }) {
        Text(
            text = "This deletes your Q Chat account for good. It can't be undone.",
            color = Brand.text,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text(text = "Deleted:", color = Brand.dim, fontSize = 12.sp, lineHeight = 18.sp)
        DeleteAccountText.DELETED.forEach {
            Text(text = "•  $it", color = Brand.dim, fontSize = 12.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Messages your contacts already received stay on their devices. " +
                "Everything on this phone is erased and the app returns to the start " +
                "screen.",
            color = Brand.dim,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = if (username != null) "Type your username ($need) to confirm"
            else "Type DELETE to confirm",
            color = Brand.text,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Each edit clears err, so an earlier failure message disappears as soon as the user types
        // again.
        QInput(
            value = typed,
            onValueChange = {
                typed = it
                err = null
            },
            placeholder = need,
            error = err,
            enabled = !busy,
            imeAction = ImeAction.Done,
            keyboardActions = KeyboardActions(onDone = { doDelete() }),
        )
        Spacer(Modifier.height(16.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            QButton(
                text = "Delete forever",
                onClick = { doDelete() },
                kind = QButtonKind.Danger,
                enabled = matches,
                loading = busy,
                size = QButtonSize.Md,
            )
            QButton(
                text = "Cancel",
                onClick = { close() },
                kind = QButtonKind.Ghost,
                enabled = !busy,
                size = QButtonSize.Md,
            )
        }
    }
}
