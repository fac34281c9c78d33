/*
 * Disposal for a view-once viewer that sets disposed, releases SecureScreen, and closes the
 * message only if it was marked opened. An open still in flight sees disposed and closes the
 * message itself.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.DisposableEffectResult

import im.qchat.app.data.Core
import im.qchat.core.Message

import kotlin.jvm.internal.Ref

class ViewOnceDisposable(
    private val disposed: Ref.BooleanRef,
    private val opened: Ref.BooleanRef,
    private val core: Core,
    private val message: Message,
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        SecureScreen.release()
        if (opened.element) closeViewOnce(core, message)
    }
}
