/*
 * Receives core events and reloads the contact list into shared Compose state for each event that
 * can change it. Events are handled one at a time in emission order, and each relevant one starts
 * a fresh load.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import im.qchat.core.Conversation
import im.qchat.core.QEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class ContactsFlowCollector (
    private val scope : CoroutineScope,
    private val core : Core,
    private val contacts : MutableState<List<Conversation>>,
) : FlowCollector<QEvent>  {
    override suspend fun emit(value: QEvent) {
        // Presence, typing and call events don't change the contact list
        if (value is QEvent.Call || value is QEvent.Online || value is QEvent.Offline || value is QEvent.Typing) {
            return
        }
        // If loadContacts returns null, the current list is kept rather than replaced.
        contacts.value = loadContacts(scope, core) ?: contacts.value
    }
}
