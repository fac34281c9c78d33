/*
 * Renders the Settings → Devices screen plus the history banner and the history-period picker.
 * DevicesScreen keeps one DevicesViewModel for its lifetime. It loads it once and feeds it every
 * change from the devices repository. It then draws the device rows from the view model's state
 * flow. Two local holders, the device being renamed and the device being removed, each open a
 * modal while they are non-null. HistoryBanner turns a HistoryProgress into a status line with
 * Cancel, Retry or Close links. LinkHistoryChoice maps a LinkChoiceState to a pill select and a
 * media toggle. devicesError passes failures through friendlyError for display.
 */
package im.qchat.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.devices.DeviceItem
import im.qchat.app.data.devices.HistoryProgress
import im.qchat.app.ui.components.GlassCard
import im.qchat.app.ui.components.PillOption
import im.qchat.app.ui.components.PillSelect
import im.qchat.app.ui.components.PillSize
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.components.QScreen
import im.qchat.app.ui.components.QTextLink
import im.qchat.app.ui.components.QToggle
import im.qchat.app.ui.components.SectionLabel
import im.qchat.app.ui.components.Title
import im.qchat.app.ui.core
import im.qchat.app.ui.theme.Brand
import kotlinx.coroutines.launch

/** The line the devices screens show for a failure. */
internal fun devicesError(e: Throwable): String = friendlyError(e)

/**
 * Settings → Devices: every device on the account, renaming this one, removing others, sending
 * history, and linking a new one.
 */
@Composable
fun DevicesScreen(onBack: () -> Unit, onLinkDevice: () -> Unit) {
    val repo = core().devicesRepo
    // remember has no keys, so the view model is built once per entry into composition and keeps
    // the repo it got then.
    val vm = remember { DevicesViewModel(repo, ::devicesError) }
    val scope = rememberCoroutineScope()
    // Both flows are read through collectAsState, so each new value recomposes the screen.
    val state by vm.state.collectAsState()
    val history by vm.history.collectAsState()
    // The device name being edited; any non-null value opens the rename modal below.
    var renaming by remember { mutableStateOf<String?>(null) }
    // The device chosen for removal; any non-null value opens the confirm modal below.
    var removing by remember { mutableStateOf<DeviceItem?>(null) }
    // LaunchedEffect(Unit) runs once when the screen enters composition and is cancelled when it
    // leaves.
    LaunchedEffect(Unit) { vm.load() }
    // This effect is kept apart from the load, so collection starts at once and each emission of
    // repo.changes reaches a LoadCollector over the view model for as long as the screen is shown.
    LaunchedEffect(Unit) { repo.changes.collect(LoadCollector(vm)) }
    BackHandler(onBack = onBack)
    QScreen {
        QTextLink("\u2039 Back", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The subtitle appears only once the allowance is known: the allowance text and the
            // tier text, joined by a middle dot.
            Title("Devices", state.allowance?.let { "${DevicesText.allowance(it)} · ${DevicesText.onTier(it.tier)}" })
            // The Cancel action builds a CancelDeviceHistory for the view model and invokes it
            // with this screen's scope. Retry runs in a new coroutine.
            history?.let { HistoryBanner(it, retry = { scope.launch { vm.retryHistory() } }, cancel = { CancelDeviceHistory(vm)(scope) }, close = vm::dismissHistory) }
            state.error?.let { Text(it, color = Brand.danger, fontSize = 12.sp, lineHeight = 16.sp) }
            SectionLabel("On this account", Modifier.padding(top = 12.dp))
            RowsCard {
                // A divider goes before every row except the first.
                state.devices.forEachIndexed { i, d ->
                    if (i > 0) RowDivider()
                    SettingsRow(
                        title = d.title + if (d.thisDevice) " · This device" else "",
                        sub = DevicesText.lastActive(d.lastActiveAt),
                        trailing = {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Your own device gets Rename. Other devices get Send history only
                                // when state.canManage is set, and otherwise no extra button.
                                if (d.thisDevice) {
                                    QButton("Rename", { renaming = d.name }, kind = QButtonKind.Ghost, size = QButtonSize.Sm, fullWidth = false)
                                } else if (state.canManage) {
                                    // SendDeviceHistory serves as the coroutine body, so the send
                                    // runs in the screen's scope and stops if the screen leaves.
                                    QButton("Send history", { scope.launch(block = SendDeviceHistory(vm, d)) }, kind = QButtonKind.Ghost, size = QButtonSize.Sm, fullWidth = false)
                                }
                                // Remove shows on your own device always, and on the others only
                                // when the account can manage devices.
                                if (d.thisDevice || state.canManage) {
                                    QButton("Remove", { removing = d }, kind = QButtonKind.Danger, size = QButtonSize.Sm, fullWidth = false)
                                }
                            }
                        },
                    )
                }
            }
            if (state.canManage) {
                // `full != true` is true for a null allowance, so the button stays enabled until
                // the allowance has loaded and reports full.
                QButton("Link new device", onLinkDevice, kind = QButtonKind.Ghost, size = QButtonSize.Md, enabled = state.allowance?.full != true, icon = QIcons.qr)
                // The limit note shows only when the allowance is known and full.
                state.allowance?.takeIf { it.full }?.let { Text(DevicesText.limitReached(it), color = Brand.dim, fontSize = 12.sp, lineHeight = 16.sp) }
            }
        }
    }
    // The name field is remembered inside this block, so it starts from the current name each time
    // the modal opens and is dropped when it closes.
    renaming?.let { current ->
        var name by remember { mutableStateOf(current) }
        QModal(open = true, title = "Rename this device", onClose = { renaming = null }) {
            QInput(value = name, onValueChange = { name = it }, label = "Device name", placeholder = "e.g. Work phone")
            Spacer(Modifier.height(16.dp))
            QButton("Save", {
                // The modal closes only when rename returns true. On false it stays open with the
                // typed name kept. Save is disabled while state.busy is set.
                scope.launch { if (vm.rename(name)) renaming = null }
            }, enabled = !state.busy, size = QButtonSize.Md)
        }
    }
    removing?.let { d ->
        QModal(open = true, title = if (d.thisDevice) "Sign out this device" else "Remove device", onClose = { removing = null }) {
            // Your own device gets the sign-out text; any other device gets a confirm line with
            // its title.
            Text(if (d.thisDevice) DevicesText.UNLINK_SELF else DevicesText.removeConfirm(d.title), color = Brand.text, fontSize = 14.sp, lineHeight = 21.sp)
            Spacer(Modifier.height(16.dp))
            // The modal is cleared before the removal starts, so it closes at once whatever the
            // outcome.
            QButton("Remove", { removing = null; scope.launch(block = RemoveDevice(vm, d)) }, kind = QButtonKind.Danger, size = QButtonSize.Md)
        }
    }
}

/** Progress of a history transfer, with Cancel while it runs, Retry when it stopped and Close once finished. */
@Composable
internal fun HistoryBanner(p: HistoryProgress, retry: () -> Unit, cancel: suspend () -> Unit, close: () -> Unit = core().devicesRepo::dismissHistory) {
    // The banner has its own scope because cancel is a suspend function and the click handler is
    // not.
    val scope = rememberCoroutineScope()
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The text turns to the danger colour whenever the progress carries an error.
            Text(DevicesText.banner(p), color = if (p.error != null) Brand.danger else Brand.text, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.weight(1f))
            // While running, Cancel is the only link. Once finished, Close always shows, and Retry
            // joins it only for a failed outgoing transfer.
            if (!p.finished) QTextLink("Cancel", { scope.launch { cancel() } })
            else if (p.error != null && p.outgoing) QTextLink("Retry", retry)
            if (p.finished) QTextLink("Close", close)
        }
        // The bar is drawn only while the transfer runs.
        if (!p.finished) ProgressLine(p.percent)
    }
}

/** How much history goes to the new device: a period (or none) and whether photos come too. */
@Composable
internal fun LinkHistoryChoice(choice: LinkChoiceState, onChoice: (Int?) -> Unit, onEnabled: (Boolean) -> Unit) {
    RowsCard {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Message history", color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(12.dp))
            PillSelect(
                DevicesText.historyOptions.map { (d, l) -> PillOption(d?.toString() ?: "none", l) },
                choice.days?.toString() ?: "none", { onChoice(it.toIntOrNull()) }, size = PillSize.Sm,
            )
            val c = choice.choice
            val e = choice.estimate
            // The estimate line needs both a chosen option and an estimate. If either is null, it
            // is skipped.
            if (c != null && e != null) {
                Spacer(Modifier.height(8.dp))
                Text(DevicesText.estimate(e, c), color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp)
            }
        }
        // The media toggle shows only when some period is chosen, since sending no history leaves
        // no media to include.
        if (choice.days != null) {
            RowDivider()
            SettingsRow(title = "Include photos and videos", trailing = {
                QToggle(choice.includeMedia, onEnabled, contentDescription = "Include photos and videos")
            })
        }
    }
}
