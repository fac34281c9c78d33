package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.core
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.theme.Brand
import im.qchat.core.License
import kotlinx.coroutines.launch

// Asks for a licence key, redeems it, and shows the result.
@Composable
fun RedeemModal(open: Boolean, onClose: () -> Unit, onRedeemed: (License) -> Unit) {
    // Returning before any remember call drops this modal's state when it closes, so reopening
    // starts with an empty key and no error or result.
    if (!open) return
    val core = core()
    val scope = rememberCoroutineScope()
    var key by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf<License?>(null) }
    // Closing is ignored while a redeem is in flight.
    val requestClose = { if (!busy) onClose() }
    QModal(true, title = "Enter key", onClose = requestClose, footer = null) {
        // A local copy is needed because a delegated var cannot be smart-cast to non-null.
        val result = done
        if (result != null) {
            // For example, tier "pro" is shown as "Pro".
            val label = result.tier.replaceFirstChar { it.uppercase() }
            val expiry = result.validUntil?.let { ", valid until ${it.take(10)}." } ?: ", with no expiry."
            Text("Key redeemed. Your licence is now $label$expiry")
            Spacer(Modifier.height(16.dp))
            QButton("Done", onClick = onClose, size = QButtonSize.Md)
        } else {
            Text(
                "Enter the licence key you received.",
                fontSize = 13.sp,
                lineHeight = 19.sp,
                color = Brand.dim,
            )
            Spacer(Modifier.height(12.dp))
            QInput(
                value = key,
                onChange = {
                    key = it
                    error = null
                },
                label = "Licence key",
                error = error,
                leadingIcon = QIcons.lock,
                placeholder = "Paste or type your key",
                enabled = !busy,
            )
            Spacer(Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val redeem = {
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            // Surrounding whitespace is removed, because pasted keys often carry
                            // it.
                            val truth = core.redeemLicenseKey(key.trim())
                            // The result is stored before notifying the caller, so the success
                            // view is shown even if the callback throws.
                            done = truth.current
                            onRedeemed(truth.current)
                        } catch (e: Exception) {
                            // The exception's message appears under the field; a null message
                            // falls back to a generic text.
                            error = e.message ?: "Redeem failed."
                        } finally {
                            busy = false
                        }
                    }
                }
                QButton("Cancel", onClick = requestClose, modifier = Modifier.weight(1f), kind = QButtonKind.Ghost, enabled = !busy, size = QButtonSize.Md)
                // Redeem stays disabled until the key has a non-blank character.
                QButton("Redeem", onClick = redeem, modifier = Modifier.weight(1f), enabled = key.isNotBlank(), busy = busy, size = QButtonSize.Md)
            }
        }
    }
}
