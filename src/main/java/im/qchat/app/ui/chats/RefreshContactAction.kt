/*
 * Suspending wrapper that passes core, peer and contact state unchanged to refresh.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import im.qchat.core.Conversation

// Reload the contact
internal suspend fun refreshContact(core: Core, peer: ByteArray, contact: MutableState<Conversation?>) {
    refresh(core, peer, contact)
}
