/*
 * Tracks linked devices and history transfers between them by wrapping the client behind `core`.
 * Device queries and actions pass straight to the client and are converted to app types. Transfer
 * progress lives in one state flow: `link`, `sendHistory` and `expectIncoming` seed it, `onEvent`
 * updates it from core events, `cancelHistory` marks it finished, and `dismissHistory` clears it.
 */
package im.qchat.app.data.devices

import im.qchat.app.data.Core
import im.qchat.core.HistoryTransfer
import im.qchat.core.QClient
import im.qchat.core.QEvent
import im.qchat.core.QException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

class CoreDevicesRepository(private val core: Core) : DevicesRepository {

    /**
     * Read through `core` on every access, so calls always use the client `core` currently holds.
     */
    private val client: QClient get() = core.client

    /**
     * Emits `Unit` once per `DevicesChanged` event and drops all other events.
     */
    override val changes: Flow<Unit> = core.events.filter { it is QEvent.DevicesChanged }.map { }

    private val _history = MutableStateFlow<HistoryProgress?>(null)
    override val history: StateFlow<HistoryProgress?> = _history

    /**
     * Fed from outside; a finish event stores done=1 and total=1, so the progress shows as
     * complete.
     */
    fun onEvent(e: QEvent) {
        when (e) {
            is QEvent.HistoryProgress -> _history.value = HistoryProgress(e.outgoing, e.done.toLong(), e.total.toLong())
            is QEvent.HistoryFinished -> _history.value = HistoryProgress(
                e.outgoing, 1, 1, finished = true,
                messages = e.messages.toLong(), error = e.error
            )
            else -> Unit
        }
    }

    /** Shows an incoming transfer in progress unless one is already tracked. */
    fun expectIncoming() {
        if (_history.value == null) _history.value = HistoryProgress(outgoing = false, done = 0, total = 0)
    }

    /**
     * `lastActiveAt` stays null when the client reports none.
     */
    override suspend fun devices(): List<DeviceItem> = client.devices().map {
        DeviceItem(
            deviceNo = it.deviceNo.toInt(), platform = it.platform, name = it.name,
            holdsAccountKey = it.holdsAik, thisDevice = it.thisDevice,
            lastActiveAt = it.lastActiveAt?.toLong(), canRemove = it.canRemove
        )
    }

    override suspend fun allowance(): DeviceAllowance {
        val a = client.deviceAllowance()
        // If the licence lookup fails, `tier` is null and the allowance is still returned.
        val tier = runCatching { client.license().tier }.getOrNull()
        return DeviceAllowance(a.used, a.max, a.canLink, tier)
    }

    override suspend fun renameThisDevice(name: String) {
        client.renameThisDevice(name)
    }

    override suspend fun unlinkThisDevice() {
        client.unlinkThisDevice()
    }

    override suspend fun removeDevice(deviceNo: Int) {
        // `toUShort` keeps the low 16 bits, so 65536 becomes 0.
        client.removeDevice(deviceNo.toUShort())
    }

    override suspend fun link(qr: String, history: HistoryChoice?): Int {
        val choice = history?.toCore()
        val no = if (choice != null) client.linkDeviceWith(qr, choice) else client.linkDevice(qr)
        // Set only after linking returns without error, and only when history was requested.
        if (history != null) _history.value = HistoryProgress(outgoing = true, done = 0, total = 0)
        return no.toInt()
    }

    override suspend fun estimate(choice: HistoryChoice): HistoryEstimate {
        val e = client.estimateHistory(choice.toCore())
        return HistoryEstimate(e.conversations.toLong(), e.messages.toLong(), e.mediaBytes.toLong())
    }

    override suspend fun sendHistory(deviceNo: Int, choice: HistoryChoice) {
        client.sendHistory(deviceNo.toUShort(), choice.toCore())
        // If `sendHistory` throws, this line is skipped and the tracked progress is left as it
        // was.
        _history.value = HistoryProgress(outgoing = true, done = 0, total = 0)
    }

    override suspend fun cancelHistory() {
        try {
            client.cancelHistory()
        } catch (_: QException.NotFound) {
            // still marked as cancelled below
        }
        // Other exceptions skip this update; if nothing is tracked, the value stays null.
        _history.value = _history.value?.copy(finished = true, error = "Cancelled")
    }

    override fun dismissHistory() {
        _history.value = null
    }

    private fun HistoryChoice.toCore(): HistoryTransfer =
        HistoryTransfer(days.toUInt(), includeMedia)
}
