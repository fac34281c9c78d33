package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.AppLinks
import im.qchat.app.data.devices.HistoryProgress
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QScreen
import im.qchat.app.ui.components.QTextLink
import im.qchat.app.ui.components.QrScanner
import im.qchat.app.ui.components.Title
import im.qchat.app.ui.groups.devicesRepository
import im.qchat.app.ui.theme.Brand
import im.qchat.core.License
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun redeemKeyValue(key: MutableState<String>): String = key.value

private fun setRedeemKeyValue(key: MutableState<String>, value: String) {
    key.value = value
}

private fun redeemErrorValue(error: MutableState<String?>): String? = error.value

internal fun setRedeemErrorValue(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun redeemBusyValue(busy: MutableState<Boolean>): Boolean = busy.value

internal fun setRedeemBusyValue(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun redeemDoneValue(done: MutableState<License?>): License? = done.value

internal fun setRedeemDoneValue(done: MutableState<License?>, value: License?) {
    done.value = value
}

/**
 * A dismiss request is dropped while a redeem is in progress.
 */
private fun closeIfNotBusy(busy: MutableState<Boolean>, onDismiss: () -> Unit) {
    if (!busy.value) onDismiss()
}

internal fun linkStateValue(holder: MutableState<LinkState>): LinkState = holder.value

internal fun setLinkStateValue(holder: MutableState<LinkState>, value: LinkState) {
    holder.value = value
}

private fun attemptValue(holder: MutableIntState): Int = holder.intValue

private fun setAttemptValue(holder: MutableIntState, value: Int) {
    holder.intValue = value
}

private fun wrongCodeValue(holder: MutableState<Boolean>): Boolean = holder.value

private fun setWrongCodeValue(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun linkChoiceValue(holder: State<LinkChoiceState>): LinkChoiceState = holder.value

private fun historyValue(holder: State<HistoryProgress?>): HistoryProgress? = holder.value

internal fun devStateValue(holder: State<DevicesState>): DevicesState = holder.value

/**
 * These launch in the composition scope, so a pending change is cancelled if the screen leaves
 * before it completes.
 */
private fun onHistoryRetry(vm: DevicesViewModel, scope: CoroutineScope) {
    scope.launch { vm.retryHistory() }
}

private fun onHistoryChoice(vm: DevicesViewModel, scope: CoroutineScope, d: Int?) {
    scope.launch { vm.setLinkHistoryDepth(d) }
}

private fun onHistoryEnabled(vm: DevicesViewModel, scope: CoroutineScope, enabled: Boolean) {
    scope.launch { vm.setLinkHistoryEnabled(enabled) }
}

// Settings -> Link a device, run on the existing device. It scans the code
// shown on the new device, asks for confirmation, then waits for the link.
//
// Phases: scan -> confirm -> waiting -> linked/failed.
@Composable
fun LinkNewDeviceScreen(onBack: () -> Unit) {
    QScreen {
        val repo = devicesRepository()
        // Remembered without keys, so one view model lives as long as the screen stays composed.
        // The repository is captured at first composition only.
        val vm = remember { DevicesViewModel(repo, ::devicesError) }
        val scope = rememberCoroutineScope()
        var state by remember { mutableStateOf<LinkState>(LinkState.Scanning) }
        // Re-keys the scanner after a misscan or a rescan.
        var attempt by remember { mutableIntStateOf(0) }
        var wrongCode by remember { mutableStateOf(false) }
        val link = vm.link.collectAsState()
        val history = vm.history.collectAsState()
        val devState = vm.state.collectAsState()

        // Runs once per entry into composition. Until it fills in the allowance, that allowance is
        // null and the scanner is allowed to open.
        LaunchedEffect(Unit) { vm.refresh() }
        // The Waiting phase is the one that does the linking work.
        LaunchedEffect(state) {
            val s = state
            if (s is LinkState.Waiting) {
                val r = vm.completeLinkDevice(s.qr)
                // A success with no device number shows as Device 0. A failure shows the
                // exception's message, otherwise the view model's last error, otherwise an empty
                // string.
                state = if (r.isSuccess) LinkState.Linked(r.getOrNull() ?: 0)
                else LinkState.Failed(r.exceptionOrNull()?.message ?: devStateValue(devState).error.orEmpty())
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            QTextLink("\u2039 Back", onBack)
        }
        Spacer(Modifier.height(8.dp))
        // scroll-ok: link-form layout (scanner preview + history choices).
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Title(
                "Link a device",
                "On the new phone, choose “Link to existing device”, then scan the code it shows."
            )
            Spacer(Modifier.height(24.dp))
            // Progress of history this device is sending out.
            historyValue(history)
                ?.takeIf { it.outgoing }
                ?.let {
                    // Retry goes through the screen's scope, while cancel calls the view model
                    // directly.
                    HistoryBanner(it, retry = { onHistoryRetry(vm, scope) }, cancel = vm::cancelHistory)
                    Spacer(Modifier.height(12.dp))
                }
            when (val s = state) {
                LinkState.Scanning -> {
                    // Stop here, before the camera opens, when the device limit is reached.
                    val allowance = devStateValue(devState).allowance
                    if (allowance?.full == true) {
                        StatusBlock(
                            title = "Device limit reached",
                            text = DevicesText.limitReached(allowance),
                            failed = true
                        )
                        Spacer(Modifier.height(24.dp))
                        QButton("Back", onClick = onBack, kind = QButtonKind.Ghost)
                        // Ends the Column body early, so neither the scanner nor the hint is
                        // composed. The state stays Scanning, and if a later refresh clears the
                        // limit, the scanner appears on recomposition.
                        return@Column
                    }
                    // key(attempt): a fresh scanner after each misscan or rescan.
                    key(attempt) {
                        QrScanner(onResult = { text, _ ->
                            // Only a link code moves on; anything else shows a hint
                            // and restarts the scanner.
                            val payload = text.trim()
                            if (AppLinks.hasKind(payload, "link")) {
                                // Cleared only on a good scan, so the hint stays up across
                                // repeated misscans.
                                wrongCode = false
                                state = LinkState.Confirm(payload)
                            } else {
                                wrongCode = true
                                // Changing the key disposes this QrScanner and composes a new one.
                                // The scan callback is therefore not simply left attached to the
                                // scanner that read the wrong code.
                                attempt++
                            }
                        })
                    }
                    if (wrongCode) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "That isn't a Q Chat link code. Scan the code on the new " +
                                "device's link screen.",
                            modifier = Modifier.fillMaxWidth(),
                            color = Brand.danger,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 19.sp
                        )
                    }
                }
                is LinkState.Confirm -> {
                    // The scan found a code; wait for an explicit go-ahead before linking.
                    Text("Link this device?", color = Brand.text, fontSize = 18.sp,
                        fontWeight = FontWeight.Light, lineHeight = 26.sp)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "It will get your chats, contacts and settings. " +
                            "Only link a device you have in your hands.",
                        color = Brand.dim, fontSize = 13.sp, lineHeight = 19.sp
                    )
                    Spacer(Modifier.height(16.dp))
                    LinkHistoryChoice(
                        linkChoiceValue(link),
                        onChoice = { d -> onHistoryChoice(vm, scope, d) },
                        onEnabled = { on -> onHistoryEnabled(vm, scope, on) }
                    )
                    Spacer(Modifier.height(20.dp))
                    // Moving to Waiting is what starts the link; the LaunchedEffect above picks it
                    // up.
                    QButton("Link device", onClick = { state = LinkState.Waiting(s.qr) })
                    Spacer(Modifier.height(8.dp))
                    // Back to scanning with a fresh scanner.
                    QButton("Cancel", onClick = { attempt++; state = LinkState.Scanning },
                        kind = QButtonKind.Ghost)
                }
                is LinkState.Waiting -> {
                    StatusBlock(
                        title = "Waiting for the new device…",
                        text = "Keep both phones open and online. This can take up to a minute.",
                        spinner = true
                    )
                }
                is LinkState.Linked -> {
                    StatusBlock(
                        title = "Device linked",
                        text = "The new device (Device ${s.deviceNo}) is now part of " +
                            "your account. Your messages will reach it from now on." +
                            // Mention the history only when one was chosen.
                            if (linkChoiceValue(link).choice != null)
                                " Your message history is on its way; keep this phone " +
                                    "online until it's done." else "",
                        ok = true
                    )
                    Spacer(Modifier.height(24.dp))
                    QButton("Done", onClick = onBack)
                }
                is LinkState.Failed -> {
                    StatusBlock(title = "Linking didn't work", text = s.message, failed = true)
                    Spacer(Modifier.height(24.dp))
                    QButton("Scan again", onClick = { attempt++; state = LinkState.Scanning })
                    Spacer(Modifier.height(8.dp))
                    QButton("Back", onClick = onBack, kind = QButtonKind.Ghost)
                }
            }
        }
    }
}
