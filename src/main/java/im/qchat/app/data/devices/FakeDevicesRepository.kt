/*
 * Holds an in-memory device list that tests read and change directly. Every override first calls
 * check(), which throws a preset failWith once. Each mutation then runs changed(), which rebuilds
 * the canRemove flags and emits on changes. History progress lives in a StateFlow that the link,
 * send, cancel and dismiss calls overwrite, and linked and sent record the calls for assertions.
 */
package im.qchat.app.data.devices

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-memory [DevicesRepository] for tests.
 */
class FakeDevicesRepository(
    devices: List<DeviceItem> = SampleDevices.list,
    var max: Int = 3,
    var tier: String = "free",
) : DevicesRepository {

    /**
     * The extra buffer lets changed() use the non-suspending tryEmit. With no collector the event
     * is dropped, and once 16 events are pending tryEmit fails.
     */
    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    override val changes: Flow<Unit> = _changes

    private val _history = MutableStateFlow<HistoryProgress?>(null)
    override val history: StateFlow<HistoryProgress?> = _history

    val list = devices.toMutableList()
    var failWith: Throwable? = null
    var unlinked = false

    /** Last link call, for assertions. */
    val linked = mutableListOf<Pair<String, HistoryChoice?>>()

    /**
     * This runs after list is built, so the starting devices get correct canRemove flags and one
     * change is emitted.
     */
    init {
        changed()
    }

    /** Last sendHistory call, for assertions. */
    val sent = mutableListOf<Pair<Int, HistoryChoice>>()

    fun setHistory(p: HistoryProgress?) { _history.value = p }

    /**
     * failWith is cleared before the throw, so only the next call fails and later calls succeed.
     */
    private fun check() { failWith?.let { failWith = null; throw it } }

    /** Recompute canRemove: this device may go unless it is the only
     *  key holder; other devices only while this device holds the key. */
    private fun changed() {
        // Example: if this device and one other both hold the key, keyHolders is 2, so this device
        // and every other device are removable. If this device does not hold the key, no other
        // device is removable.
        val keyHolders = list.count { it.holdsAccountKey }
        val linkingPhoneHoldsKey = list.any { it.thisDevice && it.holdsAccountKey }
        for (i in list.indices) {
            val d = list[i]
            list[i] = d.copy(
                canRemove = if (d.thisDevice) !d.holdsAccountKey || keyHolders > 1
                else linkingPhoneHoldsKey,
            )
        }
        _changes.tryEmit(Unit)
    }

    /**
     * A copy is returned, so later changes do not alter a list the caller already has.
     */
    override suspend fun devices(): List<DeviceItem> = check().let { list.toList() }

    override suspend fun allowance(): DeviceAllowance {
        check()
        // With 3 devices and max 3, canLink is false, so full is true and link would throw.
        return DeviceAllowance(used = list.size, max = max, canLink = list.size < max, tier = tier)
    }

    override suspend fun renameThisDevice(name: String) {
        check()
        // The length is checked before trimming, so padded names count their spaces.
        require(name.length <= 64) { "name" }
        list.replaceAll { if (it.thisDevice) it.copy(name = name.trim()) else it }
        changed()
    }

    override suspend fun unlinkThisDevice() {
        check()
        val me = list.first { it.thisDevice }
        // This relies on the canRemove flag from the last changed().
        check(me.canRemove) { "This is your last phone." }
        list.remove(me)
        unlinked = true
        changed()
    }

    override suspend fun removeDevice(deviceNo: Int) {
        check()
        val d = list.first { it.deviceNo == deviceNo }
        check(!d.thisDevice && d.canRemove) { "Can't remove that device from here." }
        list.remove(d)
        changed()
    }

    override suspend fun link(qr: String, history: HistoryChoice?): Int {
        check()
        if (list.size >= max) throw IllegalStateException("device_limit")
        linked.add(qr to history)
        // The new number is one above the highest, or 1 for an empty list. A removed number is
        // only reused if it was the highest.
        val deviceNo = (list.maxOfOrNull { it.deviceNo } ?: 0) + 1
        list.add(
            DeviceItem(
                deviceNo, "android", "New phone", holdsAccountKey = true,
                lastActiveAt = System.currentTimeMillis(),
            ),
        )
        changed()
        // A link with history shows a running progress card.
        if (history != null) _history.value = HistoryProgress(true, 0, 100)
        return deviceNo
    }

    override suspend fun estimate(choice: HistoryChoice): HistoryEstimate {
        check()
        // A day count of 0 is treated as 365. For example, 30 days gives 1200 messages and, with
        // media, a media figure of 1,200,000,000.
        val days = if (choice.days == 0) 365 else choice.days
        val messages = 40L * days
        val media = if (choice.includeMedia) days.toLong() * 40_000_000L else 0L
        return HistoryEstimate(12L, messages, media)
    }

    override suspend fun sendHistory(deviceNo: Int, choice: HistoryChoice) {
        check()
        sent.add(deviceNo to choice)
        _history.value = HistoryProgress(true, 0, 100)
    }

    override suspend fun cancelHistory() {
        check()
        // With no progress present, the value stays null.
        _history.value = _history.value?.copy(cancelled = true, error = "Cancelled")
    }

    override fun dismissHistory() { _history.value = null }
}
