/*
 * Renders the settings tab, the licence card and redeem dialog, and the flow that links a new
 * device from this one. SettingsTab keeps each piece of screen state in a remembered holder and
 * hands the holders, not their values, to SettingsTabContent, whose returned block it invokes; the
 * small getter and setter helpers read and write those holders. Bumping a shared reload counter
 * re-runs the four server loaders and recomputes the backup summary. The appearance and
 * blocked-contacts flags make SettingsTab return early and show that subscreen instead of the tab
 * and its modals. LinkNewDeviceScreen moves through LinkState phases, and entering Waiting starts
 * the actual link call through DevicesViewModel.
 */
package im.qchat.app.ui.settings

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import im.qchat.core.Device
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
import im.qchat.core.License
import kotlinx.coroutines.launch
import java.util.Locale
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import im.qchat.app.ui.components.QToggle
import im.qchat.core.MyProfile
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.File
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Users
import im.qchat.app.ui.components.GlassCard
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QTextLink
import im.qchat.app.ui.components.Spinner
import im.qchat.app.ui.components.StatChip
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.qFont
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.QModal
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.key
import androidx.compose.ui.text.style.TextAlign
import im.qchat.app.AppLinks
import im.qchat.app.data.devices.HistoryProgress
import im.qchat.app.ui.components.QScreen
import im.qchat.app.ui.components.QrScanner
import im.qchat.app.ui.components.Title
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.Snowflake

/**
 * On a failed call, or a null result, the previous list is kept, and if none was loaded yet the
 * list becomes empty, so after the first attempt the value is never null again.
 */
private suspend fun loadDevices(core: Core, devices: MutableState<List<Device>?>) {
    val loaded = runCatching { core.client.devices() }.getOrNull() ?: devices.value ?: emptyList()
    devices.value = loaded
}

/**
 * On a failed call the previous count is kept, so it stays null until one call succeeds.
 */
private suspend fun loadBlockedCount(core: Core, blockedCount: MutableState<Int?>) {
    val loaded = runCatching { core.client.blockedContacts().size }.getOrNull() ?: blockedCount.value
    blockedCount.value = loaded
}

private suspend fun loadPrivacy(
    core: Core,
    readReceipts: MutableState<Boolean>,
    typingIndicators: MutableState<Boolean>,
) {
    // Only a successful call changes the toggles; on failure they keep their current values and no
    // error is set.
    runCatching { core.client.privacy() }.onSuccess {
        readReceipts.value = it.readReceipts
        typingIndicators.value = it.typingIndicators
    }
}

/**
 * Screen state lives here and is passed down as holders, so children can change it and SettingsTab
 * recomposes. Holders created with remember last only while this composable stays in composition,
 * while the two subscreen flags use rememberSaveable and also survive configuration changes. The
 * modals are drawn after the main content, so they sit on top of it.
 */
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
    // Read once, synchronously, on first composition; a failing call leaves the username null.
    val usernameState = remember { mutableStateOf(runCatching { core.client.username() }.getOrNull()) }
    var username by usernameState
    val confirmUsernameState = remember { mutableStateOf(false) }
    var confirmUsername by confirmUsernameState
    val blockedCountState = remember { mutableStateOf<Int?>(null) }
    var blockedCount by blockedCountState
    // Seeded synchronously with the cached profile, or null if the call throws; afterwards only
    // the event collector below updates it.
    val meState = remember { mutableStateOf(runCatching { core.client.myProfile() }.getOrNull()) }
    var me by meState
    // Remembered once; null when the client has no account, and passed as is to
    // ProfileUpdateCollector.
    val myId = remember { core.client.account()?.accountId }
    // Keep the avatar + name fresh when my profile changes.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection starts once and runs until SettingsTab leaves composition,
        // which cancels it.
        core.events.collect(ProfileUpdateCollector(core, meState, myId))
    }
    val licenseState = remember { mutableStateOf<License?>(null) }
    var license by licenseState
    val licenseErrorState = remember { mutableStateOf<String?>(null) }
    var licenseError by licenseErrorState
    val devicesState = remember { mutableStateOf<List<Device>?>(null) }
    var devices by devicesState
    val sendReadReceiptsState = remember { mutableStateOf(true) }
    var sendReadReceipts by sendReadReceiptsState
    val sendTypingState = remember { mutableStateOf(true) }
    var sendTyping by sendTypingState
    val privacyErrorState = remember { mutableStateOf<String?>(null) }
    var privacyError by privacyErrorState
    // Any increment re-runs the loading effect below and recomputes backupHint, because both are
    // keyed on this value.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    // Backups summary, re-read whenever reload changes.
    val ctx = LocalContext.current
    // Computed synchronously during composition, not in a coroutine. Example: status has a key and
    // an empty last list, and no destination is configured, so the hint is "Off"; with a
    // destination it is "No backup yet". Entry 0 of last is the one described.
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
    // Each preference flow becomes state, so a change made anywhere recomposes the rows that read
    // it.
    val screenSecurity = prefs.screenSecurity.collectAsState()
    val incognitoKeyboard = prefs.incognitoKeyboard.collectAsState()
    val alwaysRelayCalls = prefs.alwaysRelayCalls.collectAsState()
    val defaultTimer = prefs.defaultTimer.collectAsState()
    val infoState = remember { mutableStateOf<Info?>(null) }
    var info by infoState
    val redeemOpenState = remember { mutableStateOf(false) }
    var redeemOpen by redeemOpenState
    // Set when the shop is opened; once the screen is resumed again the status rows are re-read.
    val shopOpenedState = remember { mutableStateOf(false) }
    var shopOpened by shopOpenedState
    val lifecycleOwner = LocalLifecycleOwner.current
    // Reading the lifecycle as state makes the effect below re-run on every transition. Example:
    // the shop opens, the activity goes to STOPPED, then back to RESUMED; that transition clears
    // the flag and bumps reload once, so later resumes without a shop visit reload nothing.
    val lifecycle = lifecycleOwner.lifecycle.currentStateAsState().value
    LaunchedEffect(lifecycle) {
        if (shopOpened && lifecycle.isAtLeast(Lifecycle.State.RESUMED)) {
            shopOpened = false
            reload++
        }
    }
    val pinOpenState = remember { mutableStateOf(false) }
    var pinOpen by pinOpenState
    val deleteOpenState = remember { mutableStateOf(false) }
    var deleteOpen by deleteOpenState

    // (Re)load the license, devices, blocked count and privacy settings whenever reload changes.
    LaunchedEffect(reload) {
        // The four loaders run at the same time as children of the effect, so one slow or failing
        // call does not delay the others. A new reload value cancels loads still running before
        // starting fresh ones.
        launch { loadLicense(core, licenseState, licenseErrorState) }
        launch { loadDevices(core, devicesState) }
        launch { loadBlockedCount(core, blockedCountState) }
        launch { loadPrivacy(core, sendReadReceiptsState, sendTypingState) }
    }
    // The return below skips all later composition, including the modals, but the effects and
    // holders created above it stay active while the subscreen shows.
    val appearanceOpenState = rememberSaveable { mutableStateOf(false) }
    var appearanceOpen by appearanceOpenState
    if (appearanceOpen) {
        AppearanceScreen { appearanceOpen = false }
        return
    }
    // Declared after the appearance return, so this holder is only composed while the appearance
    // screen is closed.
    val blockedListOpenState = rememberSaveable { mutableStateOf(false) }
    var blockedListOpen by blockedListOpenState
    if (blockedListOpen) {
        BlockedContactsScreen {
            blockedListOpen = false
            reload++  // re-read the blocked count
        }
        return
    }
    QBackground {
        // State holders are passed instead of values so the content can write them, for example
        // opening a modal or bumping reload, without more callbacks.
        SettingsTabContent(
            onEditProfile,
            ctx,
            usernameState,
            meState,
            licenseState,
            appearanceOpenState,
            licenseErrorState,
            devicesState,
            redeemOpenState,
            shopOpenedState,
            infoState,
            reloadState,
            confirmUsernameState,
            pinOpenState,
            deleteOpenState,
            backupHint,
            onBackups,
            prefs,
            blockedListOpenState,
            onPrivateNotes,
            privacyErrorState,
            scope,
            core,
            /* sendReadReceipts = */ sendReadReceiptsState,
            /* sendTyping = */ sendTypingState,
            /* blockedCount = */ blockedCountState,
            /* screenSecurity = */ screenSecurity,
            incognitoKeyboard,
            alwaysRelayCalls,
            defaultTimer,
            onDevices,
            onLinkDevice
        )()
    }
    // A non-null info shows the modal; closing it sets info back to null, which removes it.
    info?.let { InfoModal(open = true, title = it.title, text = it.text) { info = null } }
    RedeemModal(
        open = redeemOpen,
        onClose = { redeemOpen = false },
        onRedeemed = { onLicenseActivated(core, licenseState, licenseErrorState, reloadState, it) },
    )
    RecoveryPinModal(pinOpen) { pinOpen = false }
    DeleteAccountModal(deleteOpen, username) { deleteOpen = false }
    // The confirmed value from the modal replaces the displayed username.
    UsernameConfirmModal(confirmUsername, { confirmUsername = false }) { username = it }
}

/**
 * Each pair becomes a PillOption of key and label; only "off" has a label that differs from its
 * key.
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
    // Whole gigabytes print without decimals, e.g. 2048 gives "2 GB"; other sizes from 1024 up get
    // one decimal, e.g. 1536 gives "1.5 GB"; below 1024 the MB value is shown as is, e.g. 500
    // gives "500 MB". String.format uses the default locale, so the decimal mark follows it.
    mb >= 1024 && mb % 1024 == 0 -> "${mb / 1024} GB"
    mb >= 1024 -> String.format("%.1f GB", mb / 1024f)
    else -> "$mb MB"
}

/**
 * This accessor and the ones down to setBlockedList each read or write one state holder; writes go
 * through Compose state, so every composable that read the holder recomposes.
 */
private fun setUsername(usernameState: MutableState<String>, value: String) {
    usernameState.value = value
}

fun username(usernameState: State<String>): String {
    return usernameState.value
}

private fun confirmUsername(confirmUsernameState: State<Boolean>): Boolean {
    return confirmUsernameState.value
}

fun setConfirmUsername(confirmUsernameState: MutableState<Boolean>, value: Boolean) {
    confirmUsernameState.value = value
}

fun blockedCount(blockedCountState: State<Int?>): Int? {
    return blockedCountState.value
}

fun setBlockedCount(blockedCountState: MutableState<Int?>, value: Int?) {
    blockedCountState.value = value
}

fun me(meState: State<MyProfile?>): MyProfile? {
    return meState.value
}

fun setMe(meState: MutableState<MyProfile?>, profile: MyProfile?) {
    meState.value = profile
}

fun license(licenseState: State<License?>): License? {
    return licenseState.value
}

fun setLicense(licenseState: MutableState<License?>, license: License?) {
    licenseState.value = license
}

fun licenseError(licenseErrorState: State<String?>): String? {
    return licenseErrorState.value
}

fun setLicenseError(licenseErrorState: MutableState<String?>, s: String?) {
    licenseErrorState.value = s
}

fun devices(devicesState: State<List<Device>?>): List<Device>? {
    return devicesState.value
}

fun setDevices(devicesState: MutableState<List<Device>?>, list: List<Device>?) {
    devicesState.value = list
}

fun readReceipts(readReceiptsState: State<Boolean>): Boolean {
    return readReceiptsState.value
}

fun setReadReceipts(readReceiptsState: MutableState<Boolean>, value: Boolean) {
    readReceiptsState.value = value
}

fun typing(typingState: State<Boolean>): Boolean {
    return typingState.value
}

fun setTyping(typingState: MutableState<Boolean>, value: Boolean) {
    typingState.value = value
}

fun privacyError(privacyErrorState: State<String?>): String? {
    return privacyErrorState.value
}

private fun setPrivacyError(privacyErrorState: MutableState<String?>, value: String?) {
    privacyErrorState.value = value
}

/**
 * Reload is an int holder; callers bump it by writing the current value plus one, as
 * onLicenseActivated does.
 */
fun reload(reloadState: MutableIntState): Int {
    return reloadState.intValue
}

fun setReload(reloadState: MutableIntState, value: Int) {
    reloadState.intValue = value
}

fun screen(screenState: State<Boolean>): Boolean {
    return screenState.value
}

fun keyboard(keyboardState: State<Boolean>): Boolean {
    return keyboardState.value
}

fun relay(relayState: State<Boolean>): Boolean {
    return relayState.value
}

fun timer(timerState: State<String>): String {
    return timerState.value
}

private fun info(infoState: MutableState<Info?>): Info? {
    return infoState.value
}

fun setInfo(infoState: MutableState<Info?>, info: Info?) {
    infoState.value = info
}

private fun redeemOpen(redeemOpenState: MutableState<Boolean>): Boolean {
    return redeemOpenState.value
}

fun setRedeemOpen(redeemOpenState: MutableState<Boolean>, z: Boolean) {
    redeemOpenState.value = z
}

private fun shopOpened(shopOpenedState: MutableState<Boolean>): Boolean {
    return shopOpenedState.value
}

fun setShopOpened(shopOpenedState: MutableState<Boolean>, z: Boolean) {
    shopOpenedState.value = z
}

private fun lifecycleState(lifecycleStateState: State<Lifecycle.State>): Lifecycle.State {
    return lifecycleStateState.value
}

private fun pinOpen(pinOpenState: MutableState<Boolean>): Boolean {
    return pinOpenState.value
}

fun setPinOpen(pinOpenState: MutableState<Boolean>, value: Boolean) {
    pinOpenState.value = value
}

private fun deleteOpen(deleteOpenState: MutableState<Boolean>): Boolean {
    return deleteOpenState.value
}

fun setDeleteOpen(deleteOpenState: MutableState<Boolean>, value: Boolean) {
    deleteOpenState.value = value
}

// Applies the new privacy flags right away and restores the previous ones if the server call fails.
internal fun savePrivacy(
    scope: CoroutineScope,
    readReceipts: MutableState<Boolean>,
    typing: MutableState<Boolean>,
    privacyError: MutableState<String?>,
    core: Core,
    r: Boolean,
    t: Boolean
) {
    // The old values are captured before the new ones are shown so a failed server call can put
    // them back.
    val oldR = readReceipts(readReceipts)
    val oldT = typing(typing)
    setReadReceipts(readReceipts, r)
    setTyping(typing, t)
    // Any earlier error is cleared as soon as a new change is tried.
    setPrivacyError(privacyError, null)
    // The call runs in the caller's scope. If a second change is made before the first fails, the
    // first call's rollback restores the values from before the first change, not the second's.
    scope.launch {
        try {
            core.client.setPrivacy(r, t)
        } catch (e: Throwable) {
            setReadReceipts(readReceipts, oldR)
            setTyping(typing, oldT)
            // The error text comes from friendlyError, and the rolled-back toggles show that
            // nothing was saved.
            setPrivacyError(privacyError, friendlyError(e))
        }
    }
}

private fun appearance(appearanceState: MutableState<Boolean>): Boolean {
    return appearanceState.value
}

fun setAppearance(appearanceState: MutableState<Boolean>, value: Boolean) {
    appearanceState.value = value
}

private fun blockedList(blockedListState: MutableState<Boolean>): Boolean {
    return blockedListState.value
}

fun setBlockedList(blockedListState: MutableState<Boolean>, value: Boolean) {
    blockedListState.value = value
}

/**
 * Applies a newly redeemed licence: it shows it at once, clears any old load error, stores it in
 * core.licence, then bumps reload so the licence, devices, blocked count and privacy settings are
 * read from the server again.
 */
private fun onLicenseActivated(
    core: Core,
    license: MutableState<License?>,
    licenseError: MutableState<String?>,
    reload: MutableIntState,
    it: License
) {
    setLicense(license, it)
    setLicenseError(licenseError, null)
    core.licence.set(it)
    setReload(reload, reload(reload) + 1)
}

/**
 * The label is used only as the toggle's content description; nothing visible is drawn from it.
 */
@Composable
fun Toggle(checked: Boolean, label: String, onChange: (Boolean) -> Unit) {
    QToggle(checked, onChange, contentDescription = label)
}

/**
 * Licence card: the current tier ("Expired — renew" when the server reports the free tier) with its status,
 * chips for what the key allows, and actions to enter a key or upgrade.
 */
@Composable
internal fun LicenceCard(
    license: License?, error: String?, deviceCount: Int?,
    onRedeem: () -> Unit, onBuy: () -> Unit, onRetry: () -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth(), true) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("CURRENT TIER", style = qFont(TextStyle(fontSize = 10.sp, letterSpacing = 0.3.em, lineHeight = 15.sp)), color = Brand.dim)
                Spacer(Modifier.height(4.dp))
                // A null licence shows a dash; a tier equal to "free" in any case shows the renew
                // text; any other tier is shown as sent, in upper case.
                val raw = license?.tier
                val tier = when {
                    // A "free" tier from the server means the edition expired — say so rather than show FREE.
                    raw == null -> "—"
                    raw.equals("free", ignoreCase = true) -> "Expired — renew"
                    else -> raw
                }
                Text(
                    tier.uppercase(),
                    style = qFont(TextStyle(fontSize = 24.sp, fontWeight = FontWeight.ExtraLight, letterSpacing = 0.2.em, lineHeight = 32.sp)),
                    color = Brand.soft,
                )
            }
            // The badge only appears once a licence has loaded.
            if (license != null) StatusBadge(license.status)
        }

        Spacer(Modifier.height(16.dp))
        // The first case that matches wins: no licence and no error means still loading; no
        // licence with an error shows the error and a retry link; any loaded licence shows the
        // chips, even if an error is also set.
        when {
            license == null && error == null -> Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) { Spinner() }
            license == null -> {
                Text(error ?: "", color = Brand.danger, fontSize = 12.sp, lineHeight = 16.sp)
                Spacer(Modifier.height(8.dp))
                QTextLink("Try again", onRetry)
            }
            else -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Example: 2 devices with maxDevices 5 show "2 / 5"; with maxDevices 0 or less
                // only "2" appears; a count not yet loaded shows "–".
                StatChip({ Icon(Lucide.Users, contentDescription = null) }, "${deviceCount ?: "–"}${if (license.maxDevices > 0) " / ${license.maxDevices}" else ""}", "Devices", Modifier.weight(1f))
                StatChip({ Icon(Lucide.File, contentDescription = null) }, fileSize(license.maxFileMb), "Per file", Modifier.weight(1f))
                // Only the first ten characters of validUntil are shown; a null value shows "No
                // expiry".
                StatChip({ Icon(Lucide.Clock, contentDescription = null) }, license.validUntil?.take(10) ?: "No expiry", "Valid until", Modifier.weight(1f), true)
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(
            "Licences are anonymous: keys aren’t linked to any payment or personal details, so Q Chat doesn’t know who bought them.",
            color = Brand.dim, fontSize = 11.sp, lineHeight = 18.sp,
        )

        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            QButton("Enter key", onRedeem, Modifier.weight(1f), size = QButtonSize.Sm)
            QButton("Upgrade or extend", onBuy, Modifier.weight(1f), kind = QButtonKind.Ghost, size = QButtonSize.Sm)
        }
    }
}

/**
 * "active" uses the accent colour and a glow; "grace" uses the soft colour with no glow; any other
 * status, including unknown ones, uses the danger colour for both border and text.
 */
@Composable
private fun StatusBadge(status: String) {
    val live = status == "active"
    val accent = when (status) {
        "active" -> Brand.accent; "grace" -> Brand.soft; else -> Brand.danger
    }
    Box(
        Modifier.qGlow(CircleShape, enabled = live).clip(CircleShape).background(accent.copy(0.15f))
            .border(1.dp, accent.copy(0.5f), CircleShape).padding(horizontal = 12.dp, vertical = 4.dp)
    ) {
        Text(
            status.uppercase(), color = if (status == "active" || status == "grace") Brand.soft else Brand.danger,
            style = qFont(
                TextStyle(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.3.em,
                    lineHeight = 15.sp
                )
            )
        )
    }
}

// Asks for a licence key, redeems it, and shows the result.
@Composable
fun RedeemModal(open: Boolean, onClose: () -> Unit, onRedeemed: (License) -> Unit) {
    // Returning before any remember means the key, error, busy and result holders are discarded
    // when the dialog closes, so each opening starts with an empty form.
    if (!open) return
    val core = core()
    val scope = rememberCoroutineScope()
    var key by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf<License?>(null) }
    // Closing is ignored while a redeem is in flight.
    val requestClose = { if (!busy) onClose() }
    QModal(true, title = "Enter key", onClose = requestClose) {
        // Once a redeem succeeds, the success message replaces the form; Done calls onClose
        // directly because nothing is in flight.
        val result = done
        if (result != null) {
            // Example: tier "pro" with no validUntil reads "Key redeemed. Your licence is now Pro,
            // with no expiry."
            val label = result.tier.replaceFirstChar { it.uppercase() }
            val expiry = result.validUntil?.let { ", valid until ${it.take(10)}." } ?: ", with no expiry."
            Text("Key redeemed. Your licence is now $label$expiry")
            Spacer(Modifier.height(16.dp))
            QButton("Done", onClick = onClose, size = QButtonSize.Md)
        } else {
            Text(
                "Enter the licence key you received.",
                fontSize = 13.sp,
                lineHeight = 19.sp,
                color = Brand.dim,
            )
            Spacer(Modifier.height(12.dp))
            // Typing clears the previous error, and the field is locked while a redeem runs.
            QInput(
                value = key,
                onValueChange = {
                    key = it
                    error = null
                },
                label = "Licence key",
                error = error,
                icon = QIcons.lock,
                placeholder = "Paste or type your key",
                enabled = !busy,
            )
            Spacer(Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Sets busy before launching so closing and editing are blocked at once. The
                // trimmed key is redeemed; on success the result is stored first, switching the
                // view, and then passed up. Any exception shows its message, or a fallback when it
                // has none. The finally block clears busy in both outcomes.
                val redeem: () -> Unit = {
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            val truth = core.redeemLicenseKey(key.trim())
                            done = truth.current
                            onRedeemed(truth.current)
                        } catch (e: Exception) {
                            error = e.message ?: "Redeem failed."
                        } finally {
                            busy = false
                        }
                    }
                }
                QButton("Cancel", onClick = requestClose, modifier = Modifier.weight(1f), kind = QButtonKind.Ghost, enabled = !busy, size = QButtonSize.Md)
                // Enabled only when the key is not blank; while busy the button shows its loading
                // state.
                QButton("Redeem", onClick = redeem, modifier = Modifier.weight(1f), enabled = key.isNotBlank(), loading = busy, size = QButtonSize.Md)
            }
        }
    }
}

/**
 * These accessors read or write one holder each for the redeem dialog's fields, the link state,
 * the scan attempt counter and the wrong-code flag, in the same way as the settings ones above.
 */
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
 * Same rule as requestClose in RedeemModal: a dismiss request is ignored while busy is true.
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
 * These three helpers launch a suspending view-model call in the given scope, so it is cancelled
 * with that scope, here the screen's composition.
 */
private fun onHistoryRetry(vm: DevicesViewModel, scope: CoroutineScope) {
    scope.launch { vm.retryHistory() }
}

private fun onHistoryChoice(vm: DevicesViewModel, scope: CoroutineScope, d: Int?) {
    scope.launch { vm.chooseDays(d) }
}

private fun onHistoryEnabled(vm: DevicesViewModel, scope: CoroutineScope, enabled: Boolean) {
    scope.launch { vm.setIncludeMedia(enabled) }
}

// Settings -> Link a device, run on the existing device. It scans the code
// shown on the new device, asks for confirmation, then waits for the link.
//
// Phases: scan -> confirm -> waiting -> linked/failed.
@Composable
fun LinkNewDeviceScreen(onBack: () -> Unit) {
    QScreen {
        val repo = core().devicesRepo
        // Created once per time the screen enters composition and reused across recompositions.
        val vm = remember { DevicesViewModel(repo, ::devicesError) }
        val scope = rememberCoroutineScope()
        var state by remember { mutableStateOf<LinkState>(LinkState.Scanning) }
        // Re-keys the scanner after a misscan or a rescan.
        var attempt by remember { mutableIntStateOf(0) }
        var wrongCode by remember { mutableStateOf(false) }
        val link = vm.link.collectAsState()
        val history = vm.history.collectAsState()
        val devState = vm.state.collectAsState()

        // Loads once; the resulting state carries the device allowance checked before the scanner
        // opens.
        LaunchedEffect(Unit) { vm.load() }
        // The Waiting phase is the one that does the linking work.
        LaunchedEffect(state) {
            val s = state
            if (s is LinkState.Waiting) {
                // Any failure becomes a Failed state. Its message is the exception's text, else
                // the view model's error, else an empty string. A null device number from a
                // successful link is shown as 0. The new state re-runs this effect, which then
                // does nothing because the state is no longer Waiting.
                val r = runCatching { vm.link(s.qr) }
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
                    HistoryBanner(it, retry = { onHistoryRetry(vm, scope) }, cancel = vm::cancelHistory, close = vm::dismissHistory)
                    Spacer(Modifier.height(12.dp))
                }
            when (val s = state) {
                LinkState.Scanning -> {
                    // Stop here, before the camera opens, when the device limit is reached.
                    val allowance = devStateValue(devState).allowance
                    // A null allowance, for example before load finishes, does not block, so the
                    // scanner opens.
                    if (allowance?.full == true) {
                        StatusBlock(
                            title = "Device limit reached",
                            text = DevicesText.limitReached(allowance),
                            failed = true
                        )
                        Spacer(Modifier.height(24.dp))
                        QButton("Back", onClick = onBack, kind = QButtonKind.Ghost)
                        // Leaves the Column's content early, so neither the scanner nor the
                        // wrong-code hint is composed.
                        return@Column
                    }
                    // key(attempt): a fresh scanner after each misscan or rescan.
                    key(attempt) {
                        QrScanner(onResult = { text, _ ->
                            // Only a link code moves on; anything else shows a hint
                            // and restarts the scanner.
                            val payload = text.trim()
                            if (AppLinks.hasKind(payload, "link")) {
                                wrongCode = false
                                state = LinkState.Confirm(payload)
                            } else {
                                wrongCode = true
                                // Raising attempt changes the key around the scanner, so a new
                                // scanner instance is created and scanning starts over.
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
                    // History choices go to the view model; the choice made here also decides the
                    // extra history sentence on the Linked screen.
                    LinkHistoryChoice(
                        linkChoiceValue(link),
                        onChoice = { d -> onHistoryChoice(vm, scope, d) },
                        onEnabled = { on -> onHistoryEnabled(vm, scope, on) }
                    )
                    Spacer(Modifier.height(20.dp))
                    // The scanned code goes into the Waiting state, which starts the link call in
                    // the effect above.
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
                    // Raising attempt as well as returning to Scanning gives a fresh scanner
                    // rather than reusing the earlier one.
                    QButton("Scan again", onClick = { attempt++; state = LinkState.Scanning })
                    Spacer(Modifier.height(8.dp))
                    QButton("Back", onClick = onBack, kind = QButtonKind.Ghost)
                }
            }
        }
    }
}

// Draws a glass card holding a spinner, check mark, warning icon or snowflake above a title and a text line.
@Composable
private fun StatusBlock(title: String, text: String, spinner: Boolean = false, ok: Boolean = false, failed: Boolean = false) =
    GlassCard(Modifier.fillMaxWidth(), ok) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(8.dp))
            // When several flags are true, the spinner wins, then the check mark, then the
            // warning; with none set a snowflake is drawn.
            if (spinner) Spinner(32.dp, strokeWidth = 3.dp)
            else if (ok) QIcon(QIcons.check, size = 32.dp, tint = Brand.success, strokeWidth = 2.2f)
            else if (failed) QIcon(QIcons.warning, size = 32.dp, tint = Brand.danger)
            else Snowflake(32.dp, Brand.soft)
            Spacer(Modifier.height(16.dp))
            Text(title, color = Brand.text, fontSize = 18.sp, fontWeight = FontWeight.Light, textAlign = TextAlign.Center, lineHeight = 26.sp)
            Spacer(Modifier.height(8.dp))
            Text(text, color = Brand.dim, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 19.sp)
            Spacer(Modifier.height(8.dp))
        }
    }
