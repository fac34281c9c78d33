package im.qchat.app.data.devices

import im.qchat.core.QException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Multi-phone management for the signed-in owner.
 */
interface DevicesRepository {

    /** Every device on the account. May throw QException. */
    @Throws(QException::class)
    suspend fun devices(): List<DeviceItem>

    /** Plan headroom, for gating the link flow. */
    @Throws(QException::class)
    suspend fun allowance(): DeviceAllowance

    /** Rename this device in the account list. */
    suspend fun renameThisDevice(name: String)

    /** Sign this device out of the account. */
    suspend fun unlinkThisDevice()

    /** Remove another device from the account. */
    suspend fun removeDevice(deviceNo: Int)

    /**
     * Link a new phone from a scanned code and, if [history] is
     * non-null, send it this phone's history in the same gesture.
     *
     * Progress arrives via [history]. Returns the new device number.
     */
    suspend fun link(qr: String, history: HistoryChoice?): Int

    /** What the chosen window would cost, without sending anything. */
    @Throws(QException::class)
    suspend fun estimate(choice: HistoryChoice): HistoryEstimate

    /** Send history to a device already linked without history. */
    suspend fun sendHistory(deviceNo: Int, choice: HistoryChoice)

    /** Stop an in-progress send. */
    @Throws(QException::class)
    suspend fun cancelHistory()

    /** Progress of the current/most recent history send, or null. */
    val history: StateFlow<HistoryProgress?>

    /** Dismiss the finished progress card. */
    fun dismissHistory()

    /** Fires after the device list changes (link, remove, this-device rename). */
    val changes: Flow<Unit>
}
