/*
 * Downloads a video attachment by its id; any failure is caught, described and written into the
 * caller's failure state.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState

import im.qchat.app.data.Core
import im.qchat.core.Attachment

suspend fun downloadVideoAttachment(
    core: Core,
    attachment: Attachment,
    failed: MutableState<String?>,
) {
    runCatching { core.client.downloadAttachment(attachment.id) }
        .onFailure { failed.value = it.describeError() }
}
