/*
 * Renders an invite link as a centered column: a framed QR code of the link's web URL with a
 * caption naming the title, the URL on one line, and a row of copy and share buttons. Each button
 * hands the link to its callback. The copied flag in InviteLinkState switches the copy button's
 * label and icon.
 */
package im.qchat.app.ui.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.groups.InviteLink
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QrFrame
import im.qchat.app.ui.components.qrImage
import im.qchat.app.ui.theme.Brand

internal class InviteLinkGlassCardComposable(
    private val link: InviteLink,
    private val title: String,
    private val state: InviteLinkState,
    private val onCopy: (InviteLink) -> Unit,
    private val onShare: (InviteLink) -> Unit,
) {
    @Composable
    operator fun invoke(columns: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val url = link.webUrl
            // The QR bitmap is rebuilt only when the URL changes, not on every recomposition.
            val bitmap = remember(url) {
                qrImage(link.webUrl)
            }
            QrFrame(
                bitmap = bitmap,
                size = 220.dp,
                caption = "Scan to ask to join \u201c" + title + "\u201d",
                contentDescription = "Invite link QR code",
            )
            // A long URL is cut to a single line ending in an ellipsis, so the text never wraps.
            Text(
                text = link.webUrl,
                color = Brand.dim,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // For example, copied = true gives "Copied" with the check icon, and false gives
                // "Copy link" with no icon.
                val copiedLabel = if (state.copied) "Copied" else "Copy link"
                val copyIcon = if (state.copied) QIcons.check else null
                // The click lambda is remembered per callback and link, so QButton gets the same
                // instance across recompositions unless one of them changes. Weight 1 on both
                // buttons splits the row width evenly.
                QButton(
                    text = copiedLabel,
                    onClick = remember(onCopy, link) { { onCopy(link) } },
                    modifier = Modifier.weight(1.0f),
                    kind = QButtonKind.Ghost,
                    size = QButtonSize.Md,
                    icon = copyIcon,
                )
                // Share uses QButton's default kind, unlike the ghost-styled copy button.
                QButton(
                    text = "Share",
                    onClick = remember(onShare, link) { { onShare(link) } },
                    modifier = Modifier.weight(1.0f),
                    size = QButtonSize.Md,
                    icon = QIcons.send,
                )
            }
        }
    }
}
