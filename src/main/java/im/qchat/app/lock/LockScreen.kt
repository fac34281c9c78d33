/*
 * Shows the app lock as a full-screen dialog with screenshots blocked, and runs unlocking through
 * the LockAuth instance taken from LocalLockAuth. LockScreen sets up the dialog window and cancels
 * an open prompt if it leaves composition while AppLock.locked is still true. LockContent draws
 * the brand text and shows either an Unlock button or a shortcut to the phone's security settings.
 * Unlock starts an authenticate call: success calls AppLock.unlock, a cancel is ignored, and an
 * error shows its message. The shared AppLock.authenticating flag tells unlock whether a running
 * prompt must be cancelled first.
 */
package im.qchat.app.lock

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import im.qchat.app.ui.components.FullScreenDialogWindow
import im.qchat.app.ui.components.QBackground
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QMark
import im.qchat.app.ui.theme.Brand
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-screen lock dialog with the Q brand and an unlock button.
 * Screenshots are blocked with FLAG_SECURE.
 */
@Composable
fun LockScreen(callLive: Boolean, onLeave: () -> Unit) {
    // auth may be null; every use is null-safe, so without a provider the screen still renders but
    // Unlock starts no prompt.
    val auth = LocalLockAuth.current
    // Back press calls onLeave through onDismissRequest, taps outside are ignored, and
    // usePlatformDefaultWidth = false lets the content span the whole screen.
    Dialog(
        onDismissRequest = onLeave,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        FullScreenDialogWindow()
        val view = LocalView.current
        // No dim and no window animations for the dialog window.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.apply {
                // SideEffect runs after every successful recomposition, so these window values are
                // set again each time; if the parent is not a DialogWindowProvider, the safe cast
                // yields null and nothing changes.
                setDimAmount(0f)
                setWindowAnimations(0)
            }
        }
        LockContent(callLive = callLive)
    }
    // Cancel a pending prompt when the lock screen goes away while the app is still locked.
    DisposableEffect(auth) {
        // Because the effect is keyed on auth, swapping in a different instance also runs this
        // dispose, which cancels the old instance's prompt if the app is still locked.
        onDispose { if (AppLock.locked.value) auth?.cancel() }
    }
}

@Composable
private fun LockContent(callLive: Boolean) {
    val auth = LocalLockAuth.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the message from the last failed prompt; unlock clears it before each new attempt.
    var error by remember { mutableStateOf<String?>(null) }
    // Re-check for a device screen lock whenever the resumed state changes.
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    val lifecycleResumed = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Keyed on lifecycleResumed, so hasScreenLock is asked again only when the resumed flag flips.
    // For example, a user who leaves for settings, adds a PIN and comes back flips it from false
    // to true; the check reruns and the Unlock button returns. A null auth always gives false.
    val noScreenLock = remember(lifecycleResumed) { auth != null && !auth.hasScreenLock() }

    // Cancels a prompt that is still in flight, then starts a fresh one.
    fun unlock() {
        error = null
        scope.launch {
            // If a prompt is still marked as running, it is cancelled and the flag is cleared
            // here, and a 300 ms pause comes before the new authenticate call.
            if (AppLock.authenticating) {
                auth?.cancel()
                AppLock.authenticating = false
                delay(300)
            }
            // A cancel leaves error null, because it was already cleared when unlock started; only
            // an Error result fills it.
            auth?.authenticate("Unlock Q Chat", null) { r ->
                when (r) {
                    LockAuth.Result.Success -> AppLock.unlock()
                    LockAuth.Result.Cancelled -> Unit
                    is LockAuth.Result.Error -> error = r.message
                }
            }
        }
    }

    // The outer column fills the screen inside the system bars. The inner column takes all height
    // left over by the weight and centres the brand, so the single button sits at the bottom above
    // 48 dp of padding.
    QBackground(crack = true, crackOpacity = 0.15f) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(start = 32.dp, end = 32.dp, bottom = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                QMark(size = 88.dp, color = Brand.soft, glow = true)
                Spacer(Modifier.height(32.dp))
                // brand
                Text(
                    "Q CHAT",
                    color = Brand.text,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        fontSize = 36.sp,
                        fontWeight = FontWeight.ExtraLight,
                        letterSpacing = 0.35.em,
                        lineHeight = 40.sp,
                    ),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "LOCKED",
                    color = Brand.soft,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.3.em,
                        lineHeight = 16.sp,
                    ),
                )
                Spacer(Modifier.height(32.dp))
                // The message follows the same noScreenLock check that chooses the button below.
                Text(
                    text = if (noScreenLock)
                        "Q Chat is locked, but your phone no longer has a screen lock. " +
                            "Set a PIN, pattern or password in your phone's settings, then come back to unlock."
                    else
                        "Q Chat is locked. Use your fingerprint, face or phone PIN to open it.",
                    color = Brand.dim,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.75.sp,
                    modifier = Modifier.widthIn(max = 260.dp),
                )
                // The error block, with its spacer, is drawn only while a message is present.
                error?.let {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        it, color = Brand.danger, fontSize = 12.sp,
                        textAlign = TextAlign.Center, lineHeight = 16.sp,
                        modifier = Modifier.widthIn(max = 260.dp),
                    )
                }
            }

            if (noScreenLock) {
                QButton(
                    text = "Open phone settings",
                    onClick = {
                        runCatching {
                            // runCatching catches and discards any exception from startActivity,
                            // so a failed launch leaves the screen unchanged with no message.
                            context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                        }
                    },
                    kind = QButtonKind.Ghost,
                )
            } else {
                // Passes the local unlock function as the click handler, so each tap cancels any
                // running prompt and starts a new one.
                QButton(
                    text = "Unlock",
                    onClick = ::unlock,
                    icon = QIcons.lock,
                )
            }
        }
    }
}
