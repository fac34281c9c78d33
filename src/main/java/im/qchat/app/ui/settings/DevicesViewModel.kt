package im.qchat.app.ui.settings

import im.qchat.app.data.devices.DeviceAllowance
import im.qchat.app.data.devices.DeviceItem
import im.qchat.app.data.devices.DevicesRepository
import im.qchat.app.data.devices.HistoryChoice
import im.qchat.app.data.devices.HistoryEstimate
import im.qchat.app.data.devices.HistoryProgress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Logic + observable state for the Devices screen.
 */
class DevicesViewModel(
    private val repo: DevicesRepository,
    private val errorText: (Throwable) -> String = { it.message ?: "Something went wrong." },
) {
    private val _state = MutableStateFlow(DevicesState())
    private val _link = MutableStateFlow(LinkChoiceState())

    val state: StateFlow<DevicesState> = _state
    val link: StateFlow<LinkChoiceState> = _link
    /** History transfer progress, read from the repository. */
    val history: StateFlow<HistoryProgress?>
        get() = repo.history

    /** (Re)load devices and allowance from the repository. Resolves loading/error state. */
    suspend fun load() {
        // Devices and allowance are fetched separately, so one failing does not discard the other.
        // A failed fetch keeps the previous value, and only a devices failure sets the error.
        val d: Result<List<DeviceItem>> = runCatching { repo.devices() }
        val a: Result<DeviceAllowance> = runCatching { repo.allowance() }
        // Sorts this device first, then ascending by deviceNo.
        _state.update { s ->
            s.copy(
                loading = false,
                devices = d.getOrNull()?.sortedWith(
                    compareByDescending<DeviceItem> { it.thisDevice }.thenBy { it.deviceNo },
                ) ?: s.devices,
                allowance = a.getOrNull() ?: s.allowance,
                error = d.exceptionOrNull()?.let(errorText),
            )
        }
    }

    fun clearError() {
        _state.update { s -> s.copy(error = null) }
    }

    /** Run a mutation under a busy flag, then surface the outcome + reload. */
    private suspend fun run(block: suspend () -> Unit): Boolean {
        // Clears any earlier error so a stale message is not shown alongside the new outcome.
        _state.update { s -> s.copy(busy = true, error = null) }
        val r = runCatching { block() }
        _state.update { s ->
            s.copy(busy = false, error = r.exceptionOrNull()?.let(errorText))
        }
        // Reloads only on success. The reload can set its own error even after a successful
        // mutation.
        if (r.isSuccess) load()
        return r.isSuccess
    }

    suspend fun rename(name: String): Boolean {
        val n = name.trim()
        // The limit applies to the trimmed name, so a name of only spaces is rejected.
        if (n.isEmpty() || n.length > 64) {
            _state.update { it.copy(error = "Give this device a name (up to 64 characters).") }
            return false
        }
        return run { repo.renameThisDevice(n) }
    }

    /**
     * Unlink this device. Blocked + messaged on the last phone, pointing at
     * account deletion instead.
     */
    suspend fun unlinkThisDevice(): Boolean {
        // Relies on state from the last load(), so the check is only as fresh as that load.
        if (_state.value.lastPhone) {
            _state.update {
                it.copy(error = "This is your last phone. Link another phone first, or delete your account in Settings → Account → Delete account.")
            }
            return false
        }
        return run { repo.unlinkThisDevice() }
    }

    /** Remove the row's device — unlinks self if it *is* this device, else removes it by number. */
    suspend fun remove(d: DeviceItem): Boolean {
        // The own row goes through the last-phone check and skips canManage.
        if (d.thisDevice) return unlinkThisDevice()
        if (!_state.value.canManage) {
            _state.update { it.copy(error = "Only a phone or tablet can remove devices.") }
            return false
        }
        return run { repo.removeDevice(d.deviceNo) }
    }

    fun resetLink() {
        _link.value = LinkChoiceState()
    }

    suspend fun chooseDays(days: Int?) {
        // Clearing days drops the old estimate. Otherwise the old estimate stays until
        // refreshEstimate replaces it.
        _link.update { it.copy(days = days, estimate = if (days == null) null else it.estimate) }
        refreshEstimate()
    }

    suspend fun setIncludeMedia(on: Boolean) {
        _link.update { it.copy(includeMedia = on) }
        refreshEstimate()
    }

    suspend fun refreshEstimate() {
        val c: HistoryChoice = _link.value.choice ?: return
        // A failed estimate is stored as null rather than surfacing an error.
        val e: HistoryEstimate? = runCatching { repo.estimate(c) }.getOrNull()
        // Only apply the estimate if the choice hasn't changed meanwhile.
        _link.update { s -> if (s.choice == c) s.copy(estimate = e) else s }
    }

    /**
     * Link a peer from a scanned QR under the panel's chosen history, then
     * reload. Returns the repository's result code.
     */
    suspend fun link(qr: String): Int {
        val choice = _link.value.choice
        // If this throws, the reload is skipped and the exception reaches the caller.
        val code = repo.link(qr, choice)
        lastLinked = code
        load()
        return code
    }

    /** The device the last [link] added, whose history send [retryHistory] repeats. */
    private var lastLinked: Int? = null

    /** Sends the history again to the device linked last, with the panel's choice. */
    suspend fun retryHistory(): Boolean {
        val no = lastLinked ?: return false
        return run { repo.sendHistory(no, _link.value.choice ?: HistoryChoice.default) }
    }

    suspend fun sendHistory(d: DeviceItem): Boolean =
        run { repo.sendHistory(d.deviceNo, HistoryChoice.default) }

    // Has no busy flag and no reload. Failures only turn into false.
    suspend fun cancelHistory(): Boolean = runCatching { repo.cancelHistory() }.isSuccess

    fun dismissHistory() = repo.dismissHistory()
}
