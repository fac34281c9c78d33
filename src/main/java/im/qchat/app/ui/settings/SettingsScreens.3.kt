package im.qchat.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import im.qchat.app.data.Core
import im.qchat.app.ui.components.QToggle
import im.qchat.core.Device
import im.qchat.core.License
import im.qchat.core.MyProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Writing to a Compose state triggers recomposition of whatever reads it.
 */
private fun setUsername(usernameState: MutableState<String>, s: String) {
    usernameState.value = s
}

fun username(usernameState: State<String>): String {
    return usernameState.value
}

private fun confirmUsername(confirmUsernameState: State<Boolean>): Boolean {
    return confirmUsernameState.value
}

fun setConfirmUsername(confirmUsernameState: MutableState<Boolean>, z: Boolean) {
    confirmUsernameState.value = z
}

fun blockedCount(blockedCountState: State<Int?>): Int? {
    return blockedCountState.value
}

fun setBlockedCount(blockedCountState: MutableState<Int?>, integer: Int?) {
    blockedCountState.value = integer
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

fun setReadReceipts(readReceiptsState: MutableState<Boolean>, z: Boolean) {
    readReceiptsState.value = z
}

fun typing(typingState: State<Boolean>): Boolean {
    return typingState.value
}

fun setTyping(typingState: MutableState<Boolean>, z: Boolean) {
    typingState.value = z
}

fun privacyError(privacyErrorState: State<String?>): String? {
    return privacyErrorState.value
}

private fun setPrivacyError(privacyErrorState: MutableState<String?>, s: String?) {
    privacyErrorState.value = s
}

/**
 * MutableIntState holds a plain Int through intValue, so reads and writes here avoid boxing.
 */
fun reload(reloadState: MutableIntState): Int {
    return reloadState.intValue
}

fun setReload(reloadState: MutableIntState, i: Int) {
    reloadState.intValue = i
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

fun setPinOpen(pinOpenState: MutableState<Boolean>, z: Boolean) {
    pinOpenState.value = z
}

private fun deleteOpen(deleteOpenState: MutableState<Boolean>): Boolean {
    return deleteOpenState.value
}

fun setDeleteOpen(deleteOpenState: MutableState<Boolean>, z: Boolean) {
    deleteOpenState.value = z
}

// Applies the new privacy flags right away and restores the previous ones if the server call fails.
private fun savePrivacy(
    scope: CoroutineScope,
    readReceipts: MutableState<Boolean>,
    typing: MutableState<Boolean>,
    privacyError: MutableState<String?>,
    core: Core,
    r: Boolean,
    t: Boolean
) {
    // The previous flags are read before the optimistic update, so a failed call can put them back
    // exactly.
    val oldR = readReceipts(readReceipts)
    val oldT = typing(typing)
    setReadReceipts(readReceipts, r)
    setTyping(typing, t)
    // Any earlier error is cleared up front, so the UI never shows an old failure next to the
    // newly chosen flags.
    setPrivacyError(privacyError, null)
    // The UI already shows the new flags while this call runs; nothing waits for the server before
    // updating them.
    scope.launch {
        try {
            core.client.setPrivacy(r, t)
        } catch (e: Throwable) {
            // On any throw from setPrivacy, both flags go back together, so the UI never keeps one
            // new flag and one old one.
            setReadReceipts(readReceipts, oldR)
            setTyping(typing, oldT)
            setPrivacyError(privacyError, friendlyError(e))
        }
    }
}

private fun appearance(appearanceState: MutableState<Boolean>): Boolean {
    return appearanceState.value
}

fun setAppearance(appearanceState: MutableState<Boolean>, z: Boolean) {
    appearanceState.value = z
}

private fun blockedList(blockedListState: MutableState<Boolean>): Boolean {
    return blockedListState.value
}

fun setBlockedList(blockedListState: MutableState<Boolean>, z: Boolean) {
    blockedListState.value = z
}

private fun onLicenseActivated(
    core: Core,
    license: MutableState<License?>,
    licenseError: MutableState<String?>,
    reload: MutableIntState,
    it: License
) {
    setLicense(license, it)
    // A successful activation clears any error left from an earlier attempt.
    setLicenseError(licenseError, null)
    // The license is also handed to core.licence, beyond this screen's own state.
    core.licence.set(it)
    // The counter goes up by one per activation, for example 3 becomes 4; readers of this state
    // see a changed value even if the license is the same.
    setReload(reload, reload(reload) + 1)
}

@Composable
fun Toggle(checked: Boolean, label: String, onChange: (Boolean) -> Unit) {
    QToggle(checked, onChange, label = label)
}
