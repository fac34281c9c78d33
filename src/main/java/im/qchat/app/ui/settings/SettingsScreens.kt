package im.qchat.app.ui.settings

import androidx.compose.runtime.MutableState

import im.qchat.app.data.Core
import im.qchat.core.Device

private suspend fun loadDevices(core: Core, devices: MutableState<List<Device>?>) {
    // A failed fetch keeps the list already shown, and falls back to an empty list only if nothing
    // has loaded yet.
    val loaded = runCatching { core.client.devices() }.getOrNull() ?: devices.value ?: emptyList()
    devices.value = loaded
}

private suspend fun loadBlockedCount(core: Core, blockedCount: MutableState<Int>) {
    // A failed fetch keeps the previous count.
    val loaded = runCatching { core.client.blockedContacts().size }.getOrNull() ?: blockedCount.value
    blockedCount.value = loaded
}

private suspend fun loadPrivacy(
    core: Core,
    readReceipts: MutableState<Boolean>,
    typingIndicators: MutableState<Boolean>,
) {
    // On failure both toggles keep their current values.
    runCatching { core.client.privacy() }.onSuccess {
        readReceipts.value = it.readReceipts
        typingIndicators.value = it.typingIndicators
    }
}
