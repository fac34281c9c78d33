/*
 * Renders two security rows, one for the safety number and one for QR scanning, separated by a
 * one-dp divider line.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.theme.Brand

@Composable
private fun ColumnScope.SafetyVerifyRows(onVerify: () -> Unit) {
    SecurityRow(QIcons.shield, "View safety number", onVerify)
    Box(Modifier.fillMaxWidth().height(1.dp).background(Brand.line))
    // Both rows share the same onVerify callback, so a tap on either one leads to identical
    // handling.
    SecurityRow(QIcons.qr, "Scan QR code", onVerify)
}
