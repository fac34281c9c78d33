/*
 * Narrows the event stream to profile updates about the current user and reloads that profile into
 * caller-owned Compose state.
 */
package im.qchat.app.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import im.qchat.app.data.Core
import im.qchat.core.MyProfile
import im.qchat.core.QEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * Refresh my own profile when the event stream carries a profile change for me.
 */
internal class ProfileUpdateCollector(
    private val core: Core,
    meDelegate: MutableState<MyProfile?>,
    private val myId: ByteArray?,
) : FlowCollector<QEvent> {
    private var me: MyProfile? by meDelegate

    override suspend fun emit(value: QEvent) {
        if (value !is QEvent.ProfileUpdated) return
        // Without a known own id nothing can match, so every event is ignored.
        val mine = myId ?: return
        // Byte arrays need contentEquals, since == would compare references.
        if (value.peer.contentEquals(mine)) {
            // A failed reload keeps the old profile instead of clearing it.
            me = runCatching { core.client.myProfile() }.getOrNull() ?: me
        }
    }
}
