package im.qchat.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.QChatApp
import im.qchat.app.data.LicenceText
import im.qchat.app.ui.core
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.theme.Brand
import im.qchat.core.LicenceState

/**
 * True while the licence is expired.
 */
@Composable
fun licenceReadOnly(): Boolean {
    val l by core().licence.license.collectAsState()
    // A null licence gives null here, so it is not read-only. Only EXPIRED counts, and other
    // non-active states still allow sending.
    return l?.state == LicenceState.EXPIRED
}

/**
 * Remembered action that opens the renewal page; when it can't be opened, a
 * toast tells the user where to renew instead.
 */
@Composable
fun rememberRenew(): () -> Unit {
    val clientCore = core()
    val ctx = LocalContext.current
    // Keyed on core and context, so the lambda is rebuilt only when either changes. It captures no
    // licence value.
    return remember(clientCore, ctx) {
        {
            val opened = LicenceText.openRenew(
                ctx,
                clientCore.client,
                clientCore.licence.license.value,
            )
            if (!opened) {
                Toast.makeText(ctx, "Open https://qchat.example/buy/ in a browser to renew.", Toast.LENGTH_LONG).show()
            }
        }
    }
}

/**
 * Toast shown when a call is blocked by the licence.
 */
fun callsBlockedToast(context: Context) {
    // Passes call-specific wording in place of the default message-sending wording.
    readOnlyToast(context, "Renew your licence to make calls")
}

/**
 * The blocked toast from wherever no composable is at hand. Reads the current
 * licence from the core itself.
 */
fun readOnlyToast(context: Context, renew: String = "Renew to send messages") =
    (context.applicationContext as QChatApp).core.licence.let { licence ->
        Toast.makeText(
            context,
            LicenceText.blocked(licence.license.value, renew),
            Toast.LENGTH_LONG,
        ).show()
    }

/**
 * Warning banner, shown whenever [LicenceText.banner] has text for the
 * licence. It offers an Enter key and a Renew action, except under a
 * suspended lock (see [LicenceText.suspended]), where only the notice is shown.
 */
@Composable
fun LicenceBanner(modifier: Modifier = Modifier) {
    val clientCore = core()
    val license by clientCore.licence.license.collectAsState()
    // A null banner ends the composable here, so nothing further is composed, including the redeem
    // modal. The redeemOpen flag then leaves composition and starts as false when the banner
    // returns.
    val text = LicenceText.banner(license) ?: return
    val renew = rememberRenew()
    var redeemOpen by remember { mutableStateOf(false) }

    // A suspended lock hides both actions and shortens the spoken description.
    val suspended = LicenceText.suspended(license)
    // Any state other than Active is drawn in the danger colour.
    val actionable = license?.state != LicenceState.ACTIVE

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Brand.card.copy(alpha = 0.85f))
            .border(
                1.dp,
                (if (actionable) Brand.danger else Brand.accent).copy(alpha = 0.5f),
                RoundedCornerShape(14.dp),
            )
            .padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp)
            .semantics {
                // "Renew." is appended only when the Enter key and Renew actions are present.
                contentDescription = if (suspended) text else "$text. Renew."
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        QIcon(
            QIcons.warning,
            size = 16.dp,
            tint = if (actionable) Brand.danger else Brand.accent,
        )
        // When suspended, the extra 6dp of vertical padding matches the padding of the action
        // buttons that are left out.
        Text(
            text,
            modifier = Modifier.weight(1f).padding(vertical = if (suspended) 6.dp else 0.dp),
            color = Brand.text,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
        if (!suspended) {
            Text(
                "Enter key",
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(role = Role.Button) { redeemOpen = true }
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                color = Brand.dim,
                fontSize = 12.sp,
            )
            Text(
                "Renew",
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(role = Role.Button) { renew() }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = Brand.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    // Composed after the Row whenever the banner shows. The redeemOpen flag controls whether it is
    // open, and a submitted key goes straight to the licence.
    RedeemModal(redeemOpen, { redeemOpen = false }) {
        clientCore.licence.set(it)
    }
}

/**
 * Read-only bar shown in place of the composer while the licence won't let you
 * send; tapping it opens the renewal page.
 *
 * [action] is the per-surface call to action shown on the bar.
 *
 * On a suspended lock (see [LicenceText.suspended]) the [SuspendedBar] is shown
 * instead.
 */
@Composable
fun RenewToSendBar(
    modifier: Modifier = Modifier,
    action: String = "Renew to send messages",
) {
    val license by core().licence.license.collectAsState()
    // Checked before rememberRenew, so a suspended lock never builds the renew action.
    if (LicenceText.suspended(license)) {
        SuspendedBar(modifier)
        return
    }
    val renew = rememberRenew()

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Brand.card.copy(alpha = 0.85f))
            .border(1.dp, Brand.danger.copy(alpha = 0.5f), RoundedCornerShape(24.dp))
            .clickable(role = Role.Button) { renew() }
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .semantics {
                contentDescription = "Licence expired. $action."
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        QIcon(QIcons.lock, size = 16.dp, tint = Brand.danger)
        Text(
            "Licence expired \u2014 read-only",
            modifier = Modifier.weight(1f),
            color = Brand.dim,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
        Text(
            action,
            color = Brand.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The read-only bar for a suspended lock: a contact-support notice with no
 * renew action; tapping it hands off to email.
 */
@Composable
private fun SuspendedBar(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Brand.card.copy(alpha = 0.85f))
            .border(1.dp, Brand.danger.copy(alpha = 0.5f), RoundedCornerShape(24.dp))
            .clickable(role = Role.Button) {
                // Best-effort open; no mail app simply does nothing.
                runCatching {
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed even if the context is not an
                    // Activity.
                    ctx.startActivity(
                        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@qchat.example"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .semantics { contentDescription = "Licence suspended \u2014 read-only. Contact support@qchat.example" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        QIcon(QIcons.lock, size = 16.dp, tint = Brand.danger)
        Text(
            "Licence suspended \u2014 read-only. Contact support@qchat.example",
            modifier = Modifier.weight(1f),
            color = Brand.dim,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}
