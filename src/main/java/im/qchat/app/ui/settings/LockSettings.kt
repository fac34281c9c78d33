package im.qchat.app.ui.settings

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.lock.AppLock
import im.qchat.app.lock.LockAuth
import im.qchat.app.lock.LocalLockAuth
import im.qchat.app.ui.components.PillOption
import im.qchat.app.ui.components.PillSelect
import im.qchat.app.ui.components.PillSize
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.components.QToggle
import im.qchat.app.ui.theme.Brand

// "Lock after" choices; values are seconds.
private val LOCK_AFTER_OPTIONS =
    listOf(
        PillOption("0", "Immediately"),
        PillOption("60", "1 minute"),
        PillOption("300", "5 minutes"),
        PillOption("900", "15 minutes"),
        PillOption("3600", "1 hour"),
    )

/**
 * App lock settings rows.
 *
 * Toggling authenticates first (phone PIN / biometric) before committing; a
 * cancelled auth leaves the preference untouched, an error is shown as the
 * row's subtitle.
 */
@Composable
fun AppLockRows(prefs: AppPrefs) {
    val auth = LocalLockAuth.current
    val context = LocalContext.current
    val lock by prefs.appLock.collectAsState()
    val lockAfter by prefs.lockAfter.collectAsState()
    var error by remember { mutableStateOf<String?>(null) }
    // Shown when the user tries to turn App lock on with no device credential set.
    var showNoScreenLock by remember { mutableStateOf(false) }

    fun change(on: Boolean) {
        // Clear the previous failure first, so the subtitle goes back to its default text before
        // another attempt.
        error = null
        // With no auth provider, a tap does nothing and the preference stays as it was.
        if (auth == null) return
        // Without a screen lock there is nothing to authenticate against: turning on
        // explains this instead, turning off goes through directly.
        if (!auth.hasScreenLock()) {
            if (on) {
                showNoScreenLock = true
            } else {
                AppLock.setEnabled(false) // nothing to verify against — let them turn it off
            }
            return
        }
        auth.authenticate(
            title = if (on) "Turn on App lock" else "Turn off App lock",
            subtitle = "Confirm it's you",
        ) { r ->
            when (r) {
                // The preference changes only after a successful check. Error and Cancelled leave
                // it as it was.
                LockAuth.Result.Success -> AppLock.setEnabled(on)
                LockAuth.Result.Cancelled -> Unit // user backed out — untouched
                is LockAuth.Result.Error -> error = r.message
            }
        }
    }

    SettingsRow(
        title = "App lock",
        sub = error ?: "Requires your fingerprint or phone PIN to open Q Chat",
    ) {
        // The toggle shows the stored preference, not the tap, so it only moves once
        // AppLock.setEnabled changes it. A null preference counts as off.
        QToggle(checked = lock == true, onCheckedChange = { change(it) }, contentDescription = "App lock")
    }
    // "Lock after" only matters while App lock is on, so it is hidden otherwise.
    if (lock == true) {
        RowDivider()
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Lock after", color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(2.dp))
            Text(
                "Time away from Q Chat before it asks again",
                color = Brand.dim,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Option values are seconds as text. The stored Int is turned into text to pick the
            // matching pill, and the choice is turned back into an Int, e.g. "300" becomes 300.
            // Every option is a whole number, so toInt() cannot throw here.
            PillSelect(
                options = LOCK_AFTER_OPTIONS,
                value = lockAfter.toString(),
                onChange = { prefs.setLockAfter(it.toInt()) },
                size = PillSize.Sm,
            )
        }
    }

    // Shown instead of enabling App lock when the device has no PIN, pattern or
    // password to authenticate against, with a not-now / open-settings choice.
    QModal(open = showNoScreenLock, title = "No screen lock", onClose = { showNoScreenLock = false }) {
        Text(
            "App lock uses your phone's screen lock. Set a PIN, pattern or password in your phone's settings first, then turn App lock on.",
            color = Brand.text,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            QButton(
                text = "Not now",
                kind = QButtonKind.Ghost,
                modifier = Modifier.weight(1f),
                size = QButtonSize.Md,
                onClick = { showNoScreenLock = false },
            )
            // The modal is closed before leaving the app. If no activity can open security
            // settings, startActivity throws, and runCatching ignores that.
            QButton(
                text = "Open phone settings",
                modifier = Modifier.weight(1f),
                size = QButtonSize.Md,
                onClick = {
                    showNoScreenLock = false
                    runCatching { context.startActivity(Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS)) }
                },
            )
        }
    }
}
