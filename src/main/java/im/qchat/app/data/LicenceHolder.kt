/*
 * Keeps the latest fetched licence in a StateFlow and passes each stored licence to
 * LicenceReminders so on-device reminders follow its end date. reload fetches on a background IO
 * scope and drops failures, so observers keep the previous value, or null before any success.
 */
package im.qchat.app.data

import android.content.Context
import im.qchat.core.LicenceState
import im.qchat.core.License
import im.qchat.core.QClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds the current licence as fetched from [QClient]. `null` until the first
 * successful fetch; failed fetches leave the last known value in place.
 */
class LicenceHolder(private val context: Context, private val client: QClient) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _license = MutableStateFlow<License?>(null)
    val license: StateFlow<License?> = _license

    fun reload() {
        scope.launch { runCatching { client.license() }.onSuccess { set(it) } }
    }

    fun set(l: License) {
        _license.value = l
        // Runs on every set, including direct calls, because schedule itself skips work when the
        // end date is unchanged.
        LicenceReminders.schedule(context, l)
    }

    val expired: Boolean get() = _license.value?.state == LicenceState.EXPIRED
}
