package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.File
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Users
import im.qchat.app.ui.components.GlassCard
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QTextLink
import im.qchat.app.ui.components.Spinner
import im.qchat.app.ui.components.StatChip
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.qFont
import im.qchat.core.License

/**
 * Licence card: the current tier ("Expired — renew" when the server reports the free tier) with its status,
 * chips for what the key allows, and actions to enter a key or upgrade.
 */
@Composable
internal fun LicenceCard(
    license: License?, error: String?, deviceCount: Int?,
    onRedeem: () -> Unit, onBuy: () -> Unit, onRetry: () -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth(), true) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("CURRENT TIER", style = qFont(TextStyle(fontSize = 10.sp, letterSpacing = 0.3.em, lineHeight = 15.sp)), color = Brand.dim)
                Spacer(Modifier.height(4.dp))
                val raw = license?.tier
                val tier = when {
                    // A "free" tier from the server means the edition expired — say so rather than show FREE.
                    raw == null -> "—"
                    raw.equals("free", ignoreCase = true) -> "Expired — renew"
                    else -> raw
                }
                // The label is uppercased after the tier is chosen, so a free tier displays as
                // "EXPIRED — RENEW" and a null licence as "—".
                Text(
                    tier.uppercase(),
                    style = qFont(TextStyle(fontSize = 24.sp, fontWeight = FontWeight.ExtraLight, letterSpacing = 0.2.em, lineHeight = 32.sp)),
                    color = Brand.soft,
                )
            }
            // The badge needs a loaded licence, so it is absent while loading or after an error.
            if (license != null) StatusBadge(license.status)
        }

        Spacer(Modifier.height(16.dp))
        // Order matters: a loaded licence wins over any error, an error shows only while no
        // licence is loaded, and with neither the card is still loading and shows a spinner.
        when {
            license == null && error == null -> Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) { Spinner() }
            license == null -> {
                Text(error ?: "", color = Brand.danger, fontSize = 12.sp, lineHeight = 16.sp)
                Spacer(Modifier.height(8.dp))
                QTextLink("Try again", onRetry)
            }
            else -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A null device count shows "–". The limit is appended only when maxDevices is
                // positive, so 3 devices with maxDevices 5 reads "3 / 5", and with maxDevices 0
                // just "3".
                StatChip({ Icon(Lucide.Users, contentDescription = null) }, "${deviceCount ?: "–"}${if (license.maxDevices > 0) " / ${license.maxDevices}" else ""}", "Devices", Modifier.weight(1f))
                StatChip({ Icon(Lucide.File, contentDescription = null) }, fileSize(license.maxFileMb), "Per file", Modifier.weight(1f))
                // Only the first ten characters of validUntil are shown. A null value reads "No
                // expiry".
                StatChip({ Icon(Lucide.Clock, contentDescription = null) }, license.validUntil?.take(10) ?: "No expiry", "Valid until", Modifier.weight(1f), true)
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(
            "Licences are anonymous: keys aren’t linked to any payment or personal details, so Q Chat doesn’t know who bought them.",
            color = Brand.dim, fontSize = 11.sp, lineHeight = 18.sp,
        )

        Spacer(Modifier.height(12.dp))
        // Both actions stay available in every state, including while loading and after an error.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            QButton("Enter key", onRedeem, Modifier.weight(1f), size = QButtonSize.Sm)
            QButton("Upgrade or extend", onBuy, Modifier.weight(1f), kind = QButtonKind.Ghost, size = QButtonSize.Sm)
        }
    }
}
