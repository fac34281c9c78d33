/*
 * Deletes the chat with one peer and drives the busy, confirmation and error states that the
 * screen reads. Success forgets the peer's appearance settings, closes the confirmation and
 * navigates back, while a failure only records a described error.
 */
package im.qchat.app.ui.chats

import im.qchat.app.data.Core
import im.qchat.app.ui.hex

internal class ContactDeleteAction(
    private val deleting: androidx.compose.runtime.MutableState<Boolean>,
    private val core: Core,
    private val peer: ByteArray,
    private val context: android.content.Context,
    private val onBack: () -> Unit,
    private val confirmDelete: androidx.compose.runtime.MutableState<Boolean>,
    private val deleteError: androidx.compose.runtime.MutableState<String?>,
) {
    suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        deleting.value = true
        val done = runCatching { core.client.deleteChat(peer) }
        if (done.isSuccess) {
            im.qchat.app.ui.settings.AppPrefs.of(context).appearance.forgetChat(context, peer.hex())
            confirmDelete.value = false
            onBack()
        }
        done.exceptionOrNull()?.let { deleteError.value = it.describeError() }
        // Reset on both outcomes, so the busy flag does not stay set after a failure.
        deleting.value = false
    }
}
