/*
 * Turns a scanned QR payload into a verdict shown to the user. The core client checks the payload
 * against this peer, and each outcome becomes a success flag and message in resultState. Only a
 * match goes through setVerified, which also receives the scope and the busy and contact states.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import im.qchat.core.Conversation
import im.qchat.core.QrCheck
import kotlinx.coroutines.CoroutineScope

/** Checks a scanned safety number QR code against this peer and reports the outcome. */
internal suspend fun verifyQrCode(
    name: String,
    core: Core,
    peer: ByteArray,
    bytes: ByteArray,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    contactState: MutableState<Conversation?>,
    resultState: MutableState<Pair<Boolean, String>?>,
) {
    // Any exception from the check becomes null, so a failed call shows a try-again message
    // instead of propagating.
    val result = runCatching { core.client.checkVerificationQr(peer, bytes) }.getOrNull()
    when (result) {
        QrCheck.VERIFIED ->
            setVerified(scope, busyState, core, peer, contactState, resultState, true, "Safety numbers match. $name is verified.")
        QrCheck.MISMATCH -> resultState.value = false to
            "These codes don't match. You may be talking to someone else, or one of you reinstalled Q Chat. Compare the numbers over a call."
        QrCheck.INVALID -> resultState.value = false to "That isn't a Q Chat safety number code."
        null -> resultState.value = false to "Couldn't check that code. Please try again."
    }
}
