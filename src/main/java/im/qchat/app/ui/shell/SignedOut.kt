package im.qchat.app.ui.shell

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QBackground
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QMark
import im.qchat.app.ui.core
import im.qchat.app.ui.settings.AccountWipe
import im.qchat.app.ui.theme.Brand

/**
 * "This phone was signed out" — the full-screen blocker shown when this device was revoked from
 * another device. The button wipes local data and restarts the app.
 */
@Composable
fun SignedOutScreen() {
    val core = core()
    val context = LocalContext.current
    // Held with remember, not rememberSaveable, so it resets if the activity is recreated; it
    // guards taps only within this composition.
    var busy by remember { mutableStateOf(false) }

    // The system back gesture must not leave this screen; it pushes the app to the background instead.
    BackHandler { if (context is Activity) context.moveTaskToBack(true) }

    // Intercept every touch so nothing reaches a (vestigial) screen underneath. The wipe is about
    // to restart the process, so the gate must not be dismissible by any leftover tap meanwhile.
    val noTouch = remember { MutableInteractionSource() }
    // The empty click handler consumes taps, and indication = null keeps them from drawing a
    // full-screen ripple.
    QBackground(
        modifier =
            Modifier.clickable(
                interactionSource = noTouch,
                indication = null,
            ) {},
    ) {
        // Insets are applied before the 32dp padding, so the margin is measured inside the status
        // and navigation bars.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                QMark(size = 64.dp)
                Text(
                    SignedOutText.TITLE,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 28.sp,
                    color = Brand.text,
                )
                Text(
                    SignedOutText.BODY,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 21.sp,
                    color = Brand.dim,
                )
                QButton(
                    SignedOutText.START_AGAIN,
                    loading = busy,
                    onClick = {
                        // Ignore repeated taps while the wipe is already running.
                        if (!busy) {
                            // Set before the wipe starts, so a tap landing while wipeAndRestart
                            // runs sees busy and is ignored.
                            busy = true
                            // Needs both the context and core; once this runs the app is
                            // restarting, so nothing after it here is relied on.
                            AccountWipe.wipeAndRestart(context, core)
                        }
                    },
                )
            }
        }
    }
}
