package im.qchat.app.ui.chats

import im.qchat.app.data.Core

/** Calls `devicesRepo.cancelHistory()`, ignoring any failure. */
suspend fun cancelChatHistory(core: Core) {
    // Any throwable, cancellation included, is caught and dropped, so callers never see an error.
    runCatching { core.devicesRepo.cancelHistory() }
}
