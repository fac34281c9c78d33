/*
 * Opens a view-once message; if the caller is still live, it marks the message opened and
 * publishes its path, or it stores the described error.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState

import im.qchat.app.data.Core
import im.qchat.core.Message

import kotlin.jvm.internal.Ref

internal suspend fun openAndTrackViewOnce(
    disposed: Ref.BooleanRef,
    core: Core,
    message: Message,
    opened: Ref.BooleanRef,
    path: MutableState<String?>,
    failed: MutableState<String?>,
) {
    val result = runCatching { core.client.openViewOnce(message.id) }
    // Disposal during the call saw opened unset and skipped closing, so a successful open is
    // closed here instead.
    if (disposed.element) {
        if (result.isSuccess) closeViewOnce(core, message)
    } else {
        result.onSuccess {
            opened.element = true
            path.value = it
        }
        result.onFailure { failed.value = it.describeError() }
    }
}
