/*
 * A zero-argument callable bound to one CallManager; invoking it calls flipCamera on that manager.
 */
package im.qchat.app.ui.calls

import im.qchat.app.call.CallManager
import kotlin.jvm.internal.FunctionReferenceImpl

internal class FlipCameraReference(
    callManager: CallManager,
) : FunctionReferenceImpl(0, callManager, CallManager::class.java, "flipCamera", "flipCamera()V", 0), () -> Unit {
    override fun invoke(): Unit = (receiver as CallManager).flipCamera()
}
