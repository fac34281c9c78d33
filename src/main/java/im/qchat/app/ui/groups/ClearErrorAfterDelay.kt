/*
 * Suspends for four seconds, then invokes the callback to clear an error.
 */
package im.qchat.app.ui.groups

import kotlinx.coroutines.delay

internal suspend fun clearErrorAfterDelay(onClearError: () -> Unit) {
    delay(4_000L)
    onClearError()
}
