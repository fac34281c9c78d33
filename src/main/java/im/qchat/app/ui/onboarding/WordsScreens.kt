/*
 * Composes the onboarding steps that follow account creation: showing the recovery words, checking
 * a few of them, setting an optional recovery PIN and asking for the notification permission. Each
 * screen reports that it is done through callbacks and leaves navigation to the caller; only
 * PinScreen calls OnboardingViewModel. ConfirmWordsScreen and PinScreen keep their progress in
 * remembered Compose state, so answers and the first PIN survive recomposition but start over when
 * the screen leaves composition or, for the answers, when the words change.
 */
package im.qchat.app.ui.onboarding

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import im.qchat.app.ui.chats.SecureScreen
import im.qchat.app.ui.components.GlassCard
import im.qchat.app.ui.components.Numpad
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.theme.Brand
import kotlinx.coroutines.launch

/** The new account's 24 recovery words, numbered, on a screen kept out of screenshots. */
@Composable
fun RecoveryWordsScreen(words: List<String>, onConfirm: () -> Unit) {
    SecureScreen()
    OnboardingPage(
        title = "Your recovery words",
        subtitle = "Write these words down, in order, and keep them somewhere safe. They are the only way back into your account.",
        bottom = { QButton("I wrote them down", onClick = onConfirm, enabled = words.isNotEmpty()) },
    ) {
        GlassCard {
            // Two words per row; n is the 1-based position in the whole list, so row 3, column 1
            // shows 3*2+1+1 = 8.
            words.chunked(2).forEachIndexed { row, pair ->
                Row(Modifier.fillMaxWidth()) {
                    pair.forEachIndexed { col, word ->
                        val n = row * 2 + col + 1
                        Row(Modifier.weight(1f).height(32.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("$n", color = Brand.dim, fontSize = 12.sp, modifier = Modifier.width(28.dp))
                            Text(word, color = Brand.text, fontSize = 15.sp)
                        }
                    }
                }
            }
        }
    }
}

/** How many words the confirmation asks for. */
private const val CONFIRM_COUNT = 3

/** Asks for a few of the words by number; wrong answers are refused and can be tried again. */
@Composable
fun ConfirmWordsScreen(words: List<String>, onDone: () -> Unit, onBack: () -> Unit) {
    SecureScreen()
    // Picks CONFIRM_COUNT distinct random 0-based indices and sorts them so the fields follow list
    // order: a draw of [17, 2, 9] asks for words 3, 10 and 18. Keyed on words, so a new draw
    // happens only when the list changes; a list shorter than three asks for every word.
    val asked = remember(words) { words.indices.shuffled().take(CONFIRM_COUNT).sorted() }
    // One state per asked index: answers[i] is the answer for asked[i].
    val answers = remember(words) { List(asked.size) { mutableStateOf("") } }
    var error by remember { mutableStateOf<String?>(null) }
    OnboardingPage(
        title = "Check your words",
        subtitle = "Type the words with these numbers from your list.",
        onBack = onBack,
        bottom = {
            QButton("Confirm", onClick = {
                val right = asked.indices.all { i -> answers[i].value.trim().equals(words[asked[i]], ignoreCase = true) }
                if (right) onDone() else error = "That doesn't match your list. Check the words and try again."
            }, enabled = answers.all { it.value.isNotBlank() })
        },
    ) {
        // The label adds 1 because asked holds 0-based indices.
        asked.forEachIndexed { i, index ->
            QInput(
                value = answers[i].value,
                onValueChange = { answers[i].value = it; error = null },
                label = "Word ${index + 1}",
            )
        }
        error?.let { Text(it, color = Brand.danger, fontSize = 13.sp, lineHeight = 18.sp) }
    }
}

/**
 * An entry is submitted automatically as soon as it reaches this many digits.
 */
private const val PIN_LENGTH = 6

/** Sets the optional 6-digit recovery PIN (typed twice); it can be skipped. */
@Composable
fun PinScreen(vm: OnboardingViewModel, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The first complete PIN; null while it is still being typed, which also picks the subtitle.
    var first by remember { mutableStateOf<String?>(null) }
    var entry by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Handles each numpad key: appends the digit and, once the entry is full, clears it and checks
    // it against first.
    fun typed(d: String) {
        // Keys are ignored while the PIN is being saved or the entry is already full.
        if (busy || entry.length >= PIN_LENGTH) return
        entry += d
        error = null
        if (entry.length < PIN_LENGTH) return
        // Copied before the entry is cleared, so the dots show empty for the next round.
        val pin = entry
        entry = ""
        // No first PIN yet stores this one and asks again; an equal second PIN is saved; a
        // different one, such as 123456 then 123457, shows an error and starts over.
        when (first) {
            null -> first = pin
            pin -> {
                busy = true
                scope.launch {
                    try {
                        vm.setRecoveryPin(pin)
                        onDone()
                    } catch (e: Throwable) {
                        error = onboardingError(e)
                        // A failed save also starts over from the first entry.
                        first = null
                    }
                    busy = false
                }
            }
            else -> {
                error = "The PINs didn't match. Try again."
                first = null
            }
        }
    }
    OnboardingPage(
        title = "Recovery PIN",
        subtitle = if (first == null) "Choose a 6-digit PIN. Recovering your account will need it with your words."
        else "Enter it again to confirm.",
        bottom = { QButton("Skip", onClick = onDone, kind = QButtonKind.Ghost, enabled = !busy) },
    ) {
        // Filled dots for typed digits, hollow for the rest: two typed show ●●○○○○.
        Text(
            "●".repeat(entry.length) + "○".repeat(PIN_LENGTH - entry.length),
            color = Brand.soft, fontSize = 22.sp, letterSpacing = 6.sp,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
        )
        // A single space stands in when there is no error, so the line keeps its height and the
        // numpad doesn't jump.
        Text(error ?: " ", color = Brand.danger, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Numpad(
            onKey = ::typed,
            modifier = Modifier.fillMaxWidth(),
            onBackspace = { if (entry.isNotEmpty()) entry = entry.dropLast(1) },
        )
    }
}

/** Asks for the notification permission (Android 13+); either answer goes on. */
@Composable
fun NotificationsScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // The callback ignores the result, so granting and refusing both go on through onDone.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { onDone() }
    OnboardingPage(
        title = "Stay in the loop",
        subtitle = "Allow notifications so you see new messages and calls while Q Chat is closed.",
        bottom = {
            QButton("Allow notifications", onClick = {
                val granted = Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) onDone() else ask.launch(Manifest.permission.POST_NOTIFICATIONS)
            })
            QButton("Not now", onClick = onDone, kind = QButtonKind.Ghost)
        },
    ) {
        Text(
            "You can change this any time in Settings.",
            color = Brand.dim, fontSize = 14.sp, lineHeight = 21.sp,
        )
        Spacer(Modifier.height(8.dp))
    }
}
