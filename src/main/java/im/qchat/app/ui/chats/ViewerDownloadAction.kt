/*
 * Downloads an attachment through the core client and records a readable error in shared state if
 * it fails.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import im.qchat.core.Attachment
import kotlin.coroutines.cancellation.CancellationException

internal class ViewerDownloadAction(
    private val core: Core,
    private val attachment: Attachment,
    private val failed: MutableState<String?>,
) {
    suspend fun run() {
        try {
            core.client.downloadAttachment(attachment.id)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as a download
            // failure.
            throw e
        } catch (e: Throwable) {
            failed.value = e.describeError()
        }
    }
}
