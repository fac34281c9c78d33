/*
 * Two onboarding screens driven by OnboardingViewModel: one restores an account from a typed
 * username, recovery words and optional PIN, the other shows a link QR and waits for another phone
 * to accept it. Each keeps its input and error in remembered Compose state and turns any thrown
 * failure into text through onboardingError. Recovery starts on a button click in a scope tied to
 * the composition. Linking starts once when the screen appears, and its QR shows as soon as the
 * view model sets linkQr, before beginLink returns.
 */
package im.qchat.app.ui.onboarding

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.chats.SecureScreen
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.QrFrame
import im.qchat.app.ui.components.Spinner
import im.qchat.app.ui.components.qrImage
import im.qchat.app.ui.theme.Brand
import kotlinx.coroutines.launch

/** Recovers an account from its username, 24 recovery words and (if set) recovery PIN. */
@Composable
fun RecoverScreen(vm: OnboardingViewModel, onPastedMnemonic: () -> Unit, onBack: () -> Unit) {
    SecureScreen()
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var words by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Counts only non-empty tokens, so extra spaces and blank input add no words: "  a  b " splits
    // into ["", "a", "b", ""] and counts 2, and "" counts 0. The Recover button stays disabled
    // until this is exactly 24.
    val count = words.split(Regex("\\s+")).count { it.isNotEmpty() }
    OnboardingPage(
        title = "Recover your account",
        subtitle = "Enter your username and your 24 recovery words.",
        onBack = onBack,
        bottom = {
            QButton("Recover", loading = busy, enabled = username.isNotBlank() && count == 24, onClick = {
                busy = true
                error = null
                scope.launch {
                    try {
                        // A blank PIN field is sent as null. recoverAccount normalizes the
                        // username itself and rejoins the words with single spaces.
                        vm.recoverAccount(username, words, pin.ifBlank { null })
                        // Reached only when recovery did not throw.
                        onPastedMnemonic()
                    } catch (e: Throwable) {
                        // Any failure, including a username that fails normalization, becomes text
                        // under the fields.
                        error = onboardingError(e)
                    }
                    // Cleared on both paths, so the button stops loading and can be pressed again.
                    busy = false
                }
            })
        },
    ) {
        QInput(value = username, onValueChange = { username = it; error = null }, label = "Username")
        QInput(
            value = words,
            onValueChange = { words = it; error = null },
            label = "Recovery words ($count of 24)",
            placeholder = "word1 word2 word3 …",
            singleLine = false,
            minLines = 4,
        )
        // An edit longer than six characters or holding a non-digit is dropped, so the field keeps
        // at most six digits; the error clears either way.
        QInput(
            value = pin,
            onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) pin = it; error = null },
            label = "Recovery PIN (if you set one)",
            keyboardType = KeyboardType.NumberPassword,
            visualTransformation = PasswordVisualTransformation(),
        )
        error?.let { Text(it, color = Brand.danger, fontSize = 13.sp, lineHeight = 18.sp) }
    }
}

/**
 * Links this phone to an existing account: shows the link QR for the other phone to scan and
 * waits until that phone accepts it.
 */
@Composable
fun LinkScreen(vm: OnboardingViewModel, onFinished: () -> Unit, onBack: () -> Unit) {
    var error by remember { mutableStateOf<String?>(null) }
    // Runs beginLink once when the screen enters composition; leaving the screen cancels the
    // coroutine and the wait with it.
    LaunchedEffect(Unit) {
        try {
            vm.beginLink()
            // Reached only after the other phone accepted and, if it offered history, after the
            // devices repository was told to expect it.
            onFinished()
        } catch (e: Throwable) {
            error = onboardingError(e)
        }
    }
    OnboardingPage(
        title = "Link this phone",
        subtitle = "On your other phone open Settings › Devices › Link a device and scan this code.",
        onBack = onBack,
    ) {
        val qr = vm.linkQr
        // The QR bitmap is rebuilt only when the QR text changes, not on every recomposition.
        val image = remember(qr) { qr?.let { qrImage(it) } }
        if (image != null) {
            QrFrame(image, Modifier.align(Alignment.CenterHorizontally), caption = "Waiting for your other phone…")
        } else if (error == null) {
            Spinner(modifier = Modifier.align(Alignment.CenterHorizontally))
        }
        error?.let {
            Text(it, color = Brand.danger, fontSize = 13.sp, lineHeight = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
    }
}
