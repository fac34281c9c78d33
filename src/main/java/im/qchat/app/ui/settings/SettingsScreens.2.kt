package im.qchat.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import im.qchat.app.data.backups.PrefsBackupSettingsStore
import im.qchat.app.ui.components.PillOption
import im.qchat.app.ui.components.QBackground
import im.qchat.app.ui.core
import im.qchat.core.Device
import im.qchat.core.License
import im.qchat.core.QEvent
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
fun SettingsTab(
    onLinkDevice: () -> Unit,
    onEditProfile: () -> Unit,
    onDevices: () -> Unit = {},
    onBackups: () -> Unit = {},
    onPrivateNotes: () -> Unit = {},
) {
    val core = core()
    val prefs = AppPrefs.of(LocalContext.current)
    val scope = rememberCoroutineScope()
    // runCatching turns a failing client call into null rather than crashing the tab.
    var username by remember { mutableStateOf(runCatching { core.client.username() }.getOrNull()) }
    var confirmUsername by remember { mutableStateOf(false) }
    var blockedCount by remember { mutableStateOf<Int?>(null) }
    var me by remember { mutableStateOf(runCatching { core.client.myProfile() }.getOrNull()) }
    // Read once per composition lifetime. It is used below to spot contact updates that concern my
    // own account.
    val myId = remember { core.client.account()?.accountId }
    // Keep the avatar + name fresh when my profile changes.
    LaunchedEffect(Unit) {
        core.events.collect { e ->
            when (e) {
                is QEvent.MyProfileUpdated -> me = core.client.myProfile()
                is QEvent.ContactUpdated -> if (e.contact.accountId.contentEquals(myId)) me = core.client.myProfile()
                else -> {}
            }
        }
    }
    var license by remember { mutableStateOf<License?>(null) }
    var licenseError by remember { mutableStateOf<String?>(null) }
    var devices by remember { mutableStateOf<List<Device>?>(null) }
    var sendReadReceipts by remember { mutableStateOf(true) }
    var sendTyping by remember { mutableStateOf(true) }
    var privacyError by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Backups summary, re-read whenever reload changes.
    val ctx = LocalContext.current
    // Read synchronously during composition and only recomputed when reload changes. If the status
    // call throws, the row shows "Off".
    val backupHint = remember(reload) {
        val st = runCatching { core.backups.status() }.getOrNull()
        when {
            st == null -> "Off"
            !st.hasKey -> "Enter your recovery words to turn backups on"   // no key → backups can't run
            st.last.isEmpty() ->                                            // never backed up
                if (PrefsBackupSettingsStore(ctx).load().anyDestination) "No backup yet" else "Off"
            else -> BackupText.lastBackup(st.last.first())                  // latest backup
        }
    }
    val screenSecurity by prefs.screenSecurity.collectAsState()
    val incognitoKeyboard by prefs.incognitoKeyboard.collectAsState()
    val alwaysRelayCalls by prefs.alwaysRelayCalls.collectAsState()
    val defaultTimer by prefs.defaultTimer.collectAsState()
    var info by remember { mutableStateOf<Info?>(null) }
    var redeemOpen by remember { mutableStateOf(false) }
    // Set when the shop is opened; once the screen is resumed again the status rows are re-read.
    var shopOpened by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle.currentStateAsState().value
    // Keyed on the lifecycle state, so this runs on every transition. Clearing shopOpened first
    // makes one resume trigger exactly one reload.
    LaunchedEffect(lifecycle) {
        if (shopOpened && lifecycle.isAtLeast(Lifecycle.State.RESUMED)) {
            shopOpened = false
            reload++
        }
    }
    var pinOpen by remember { mutableStateOf(false) }
    var deleteOpen by remember { mutableStateOf(false) }

    // (Re)load the license, devices, blocked count and privacy settings whenever reload changes.
    LaunchedEffect(reload) {
        launch { loadLicense(core, { license = it }, { licenseError = it }) }
        launch { loadDevices(core, { devices = it }) }
        launch { loadBlockedCount(core, { blockedCount = it }) }
        launch { loadReadReceipts(core, { sendReadReceipts = it }, { sendTyping = it }) }
    }
    // rememberSaveable keeps this open flag across configuration changes. The early return below
    // then shows only the sub-screen, skipping the tab body and every modal.
    var appearanceOpen by rememberSaveable { mutableStateOf(false) }
    if (appearanceOpen) {
        AppearanceScreen { appearanceOpen = false }
        return
    }
    // Declared after the appearance check, so this flag is only read while appearance is closed.
    var blockedListOpen by rememberSaveable { mutableStateOf(false) }
    if (blockedListOpen) {
        BlockedContactsScreen {
            blockedListOpen = false
            reload++  // re-read the blocked count
        }
        return
    }
    QBackground {
        SettingsScreenContent(
            onEditProfile,
            ctx,
            username,
            me,
            license,
            { appearanceOpen = true },
            licenseError,
            devices,
            { redeemOpen = true },
            { shopOpened = true },
            { info = it },
            reload,
            { confirmUsername = false },
            { pinOpen = true },
            { deleteOpen = true },
            backupHint,
            onBackups,
            prefs,
            { blockedListOpen = true },
            onPrivateNotes,
            privacyError,
            scope,
            core,
            /* sendReadReceipts = */ sendReadReceipts,
            /* sendTyping = */ sendTyping,
            /* blockedCount = */ blockedCount,
            /* screenSecurity = */ screenSecurity,
            incognitoKeyboard,
            alwaysRelayCalls,
            defaultTimer,
            onDevices,
            onLinkDevice
        )
    }
    info?.let { InfoModal(open = true, title = it.title, body = it.text) { info = null } }
    RedeemModal(
        open = redeemOpen,
        onDismiss = { redeemOpen = false },
        onRedeem = { key -> redeemLicense(core, { license = it }, { licenseError = it }, { reload++ }, key) },
    )
    RecoveryPinModal(pinOpen) { pinOpen = false }
    DeleteAccountModal(deleteOpen, username) { deleteOpen = false }
    UsernameConfirmModal(confirmUsername, { confirmUsername = false }) { username = it }
}

/**
 * The first value is the stored timer key and the second is the label shown on the pill.
 */
internal val TIMER_OPTIONS = listOf("off" to "Off", "1h" to "1h", "1d" to "1d", "1w" to "1w", "4w" to "4w")
    .map { (k, l) -> PillOption(k, l) }

/** Human-friendly name for a platform token (e.g. "android" → "Android"). */
internal fun platformName(p: String): String = when (p.lowercase()) {
    "android" -> "Android"; "ios" -> "iOS"; "web" -> "Web"
    else -> p.replaceFirstChar { it.uppercase(Locale.ROOT) }
}

/** "100 MB" / "1 GB" / "1.5 GB". */
private fun fileSize(mb: Int): String = when {
    // Whole multiples of 1024 print without a decimal, so 2048 gives "2 GB", while 1536 gives "1.5
    // GB".
    mb >= 1024 && mb % 1024 == 0 -> "${mb / 1024} GB"
    mb >= 1024 -> String.format("%.1f GB", mb / 1024f)
    else -> "$mb MB"
}
