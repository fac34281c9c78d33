/*
 * UsernameConfirmPrompt decides whether the modal opens, and UsernameConfirmModal checks and
 * submits the typed name. The prompt opens only when nothing marks the user as asked, the app is
 * unlocked, an account exists and the client reports no username. The modal validates the text
 * locally, then confirms it through the client in a coroutine and shows any failure inline. Both
 * success and "Not now" go through onClose, which marks the user as asked so the prompt stays shut
 * afterwards.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.lock.AppLock
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.theme.Brand
import im.qchat.core.QException
import im.qchat.core.normalizeUsername
import kotlinx.coroutines.launch

/**
 * The once-only "confirm your username" gate. An account whose username is not known on this
 * device is asked to type it once, which confirms it against the account first. Shown only when
 * nothing is locked.
 */
@Composable
fun UsernameConfirmPrompt() {
    val core = im.qchat.app.ui.core()
    val context = LocalContext.current
    val prefs = AppPrefs.of(context)
    val asked by prefs.usernameAsked.collectAsState()
    val locked by AppLock.locked.collectAsState()
    var open by remember { mutableStateOf(false) }
    // Only for an account that exists, while not locked and not yet asked.
    LaunchedEffect(asked, locked) {
        // The effect reruns whenever asked or locked changes, so unlocking the app re-checks, and
        // setting asked closes the prompt for good.
        open = if (asked || locked || !core.hasAccount) {
            false
        } else {
            // A failed username() call gives null through getOrNull, so an error opens the prompt
            // just as a missing username does.
            runCatching { core.client.username() }.getOrNull() == null
        }
    }
    // onConfirmed keeps its empty default here, so a successful confirmation only closes the
    // prompt and marks it asked.
    UsernameConfirmModal(
        open = open,
        onClose = {
            open = false
            prefs.setUsernameAsked()
        },
    )
}

@Composable
fun UsernameConfirmModal(open: Boolean, onClose: () -> Unit, onConfirmed: (String) -> Unit = {}) {
    val core = im.qchat.app.ui.core()
    val scope = rememberCoroutineScope()
    var typed by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    fun confirm() {
        // Pressing Done on the keyboard can call this again while a request is running, and this
        // guard drops those repeat calls.
        if (busy) return
        // Malformed text is rejected without a network call, but the raw typed string is what gets
        // sent, not the normalized one.
        if (normalizeUsername(typed) == null) {
            error = "That isn't a valid username."
            return
        }
        scope.launch {
            busy = true
            error = null
            val r = runCatching { core.client.confirmUsername(typed) }
            r.onSuccess {
                typed = "" // clear the field
                onConfirmed(it)
                onClose()
            }.onFailure {
                // QException.Invalid means the name is well formed but does not belong to this
                // account, and every other failure goes through friendlyError.
                error = if (it is QException.Invalid) "That isn't this account's username." else friendlyError(it)
            }
            // This runs after either outcome; on success onClose has already run by this point.
            busy = false
        }
    }

    // Dismissing is ignored while busy, so the modal stays open until the request settles.
    QModal(open = open, title = "Confirm your username", onClose = { if (!busy) onClose() }) {
        Text(
            "Your account was made before Q Chat kept your username on this phone. Type it once so the " +
                "app can show it and your account can be managed by name. It is checked against your " +
                "account first; a wrong one is never sent.",
            color = Brand.dim,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(16.dp))
        QInput(
            value = typed,
            onValueChange = {
                typed = it
                error = null
            },
            placeholder = "@username",
            enabled = !busy,
            error = error,
            imeAction = ImeAction.Done,
            keyboardActions = KeyboardActions(onDone = { confirm() }),
        )
        Spacer(Modifier.height(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Confirm stays enabled while busy, so the busy check inside confirm is what stops
            // repeat taps.
            QButton(text = "Confirm", onClick = ::confirm, enabled = !typed.isBlank(), loading = busy, size = QButtonSize.Md)
            QButton(text = "Not now", onClick = onClose, kind = QButtonKind.Ghost, enabled = !busy, size = QButtonSize.Md)
        }
    }
}
