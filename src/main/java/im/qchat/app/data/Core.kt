package im.qchat.app.data

import android.content.Context
import im.qchat.app.call.CallManager
import im.qchat.app.call.GroupCallManager
import im.qchat.app.call.LiveKitGroupMedia
import im.qchat.app.data.backups.BackupsRepository
import im.qchat.app.data.backups.CoreBackupsRepository
import im.qchat.app.data.devices.CoreDevicesRepository
import im.qchat.app.data.groups.CoreGroupsRepository
import im.qchat.app.data.groups.CoreInviteLinksRepository
import im.qchat.app.data.groups.GroupsRepository
import im.qchat.app.data.groups.InviteLinksRepository
import im.qchat.app.notify.Notifier
import im.qchat.app.notify.Push
import im.qchat.core.ClientConfig
import im.qchat.core.ConversationId
import im.qchat.core.EventListener
import im.qchat.core.License
import im.qchat.core.QClient
import im.qchat.core.QEvent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The app's hub: owns the [QClient] (database under the app's no-backup files, key from [DbKey]),
 * runs it, and hands every event it reports to the parts that act on it before publishing it on
 * [events] for the screens.
 */
class Core(private val app: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val client: QClient = QClient(config(app))

    private val _events = MutableSharedFlow<QEvent>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<QEvent> = _events

    private val _signedOut = MutableStateFlow(false)
    /** True once the server signed this device out, or another install took the account over. */
    val signedOut: StateFlow<Boolean> = _signedOut

    val licence = LicenceHolder(app, client)
    val tiers = TierCatalog(client)

    val calls = CallManager(app, client)
    val groupMedia = LiveKitGroupMedia(app, client)
    val groupCalls = GroupCallManager(app, client, groupMedia, calls)

    val groups: GroupsRepository = CoreGroupsRepository(this)
    val inviteLinks: InviteLinksRepository = CoreInviteLinksRepository(this)
    val backups: BackupsRepository = CoreBackupsRepository(this, app)
    val devicesRepo = CoreDevicesRepository(this)
    val notifier = Notifier(app, this)

    /** Whether the client is started. */
    @Volatile
    var running = false
        private set

    /** Whether an account lives on this phone. */
    val hasAccount: Boolean
        get() = runCatching { client.account() }.isSuccess

    private val listener = object : EventListener {
        override fun onEvent(event: QEvent) = dispatch(event)
    }

    init {
        // The core drives group-call media through this app-side LiveKit session.
        scope.launch { runCatching { client.setGroupCallMedia(groupMedia) } }
    }

    private fun dispatch(e: QEvent) {
        calls.onEvent(e)
        groupCalls.onEvent(e)
        devicesRepo.onEvent(e)
        notifier.onEvent(e)
        when (e) {
            QEvent.Online -> Push.onOnline()
            QEvent.LicenceChanged -> licence.reload()
            QEvent.TiersChanged -> tiers.reload()
            QEvent.SignedOut, QEvent.Replaced -> _signedOut.value = true
            else -> Unit
        }
        _events.tryEmit(e)
    }

    /**
     * Starts the client. False when it was already running, so the caller reconnects instead.
     * Without an account there is nothing to run yet; that counts as started.
     */
    @Synchronized
    fun start(): Boolean {
        if (running) return false
        if (!hasAccount) return true
        client.start(listener)
        running = true
        // The licence is read as the core starts, so its gates hold from the first screen after onboarding.
        licence.reload()
        return true
    }

    @Synchronized
    fun stop() {
        if (!running) return
        running = false
        client.stop()
    }

    fun clearNotification(key: String) = notifier.clear(key)

    /** Waits, at most [ms], for call signals and message notifications already under way. */
    suspend fun awaitNotifications(ms: Long) {
        val deadline = System.currentTimeMillis() + ms
        calls.awaitSignals(ms)
        groupCalls.awaitSignals((deadline - System.currentTimeMillis()).coerceAtLeast(0))
        notifier.await((deadline - System.currentTimeMillis()).coerceAtLeast(0))
    }

    /** Tells [target] this user stopped typing; a failure is dropped. */
    suspend fun sendTypingStopped(target: ConversationId) {
        runCatching { client.setConversationTyping(target, false) }
    }

    /**
     * Redeems a licence key. The licence is then read back from the server, and that reading is
     * what the app keeps and shows; a failed redeem throws.
     */
    suspend fun redeemLicenseKey(key: String): LicenceTruth {
        val redeemed = client.redeemLicense(key)
        val current = runCatching { client.license() }.getOrDefault(redeemed)
        licence.set(current)
        return LicenceTruth(current)
    }

    /** The licence as the server reports it after a redeem. */
    class LicenceTruth(val current: License)

    companion object {
        /**
         * The deployment's server and its public keys are not part of this tree; they are set
         * here for a build that talks to a real server.
         */
        private const val SERVER_URL = "https://server.invalid"
        private val TRUST_ROOT = ByteArray(0)
        private val LICENCE_KEY = ByteArray(0)

        private fun config(app: Context) = ClientConfig(
            dbPath = File(app.noBackupFilesDir, "qchat.db").path,
            dbKey = DbKey.get(app),
            filesDir = File(app.filesDir, "qchat").apply { mkdirs() }.path,
            serverUrl = SERVER_URL,
            origin = null,
            trustRoot = TRUST_ROOT,
            licenceKey = LICENCE_KEY,
        )
    }
}
