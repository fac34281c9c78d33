/*
 * Builds shared settings UI: a section title, cards of tappable rows with dividers, an info popup,
 * a text mapping from errors to one readable line, and a Recovery PIN modal. The row pieces are
 * meant to be stacked, with SettingsRow and RowDivider placed inside RowsCard, whose zero padding
 * lets each row and hairline span the card's full width. friendlyError is used here by the PIN
 * modal and is public for other screens. RecoveryPinModal is a small state machine held in
 * remembered Compose state. It moves between a menu, a removal prompt, two PIN entry steps and a
 * done step, and calls the core client in a coroutine to set or clear the PIN.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import im.qchat.app.data.backups.BackupException
import im.qchat.app.data.backups.CoreBackupsRepository
import im.qchat.app.ui.core
import im.qchat.app.ui.components.GlassCard
import im.qchat.app.ui.components.Numpad
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.qFont
import im.qchat.core.QException

import kotlinx.coroutines.launch

/** Number of digits in a Recovery PIN. */
const val PIN_LENGTH = 6

// ----------------------------------------------------------------------------
// Row chrome shared by the settings sub-screens
// ----------------------------------------------------------------------------

/**
 * The settings section title: 24 sp Light, uppercase, letter-spacing
 * 0.2 em.
 */
@Composable
fun SettingsTitle(text: String) {
    // String.uppercase() uses the invariant locale, so the title casing does not change with the
    // device language.
    Text(
        text.uppercase(),
        color = Brand.text,
        style = qFont(
            TextStyle(
                fontSize = 24.sp,
                fontWeight = FontWeight.Light,
                letterSpacing = 0.2.em,
                lineHeight = 32.sp,
            ),
        ),
    )
}

/**
 * A card holding a block of stacked rows with zero inner padding (each row
 * owns its own padding).
 */
@Composable
fun RowsCard(content: @Composable ColumnScope.() -> Unit) {
    // Zero content padding is what lets RowDivider hairlines and the pressed tint of a SettingsRow
    // reach the card edges.
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(0.dp),
        content = content,
    )
}

/** The hairline between rows inside a [RowsCard]. */
@Composable
fun RowDivider() {
    // A 1 dp high, full-width box filled with Brand.line; it has no horizontal inset, so it runs
    // edge to edge.
    Box(
        Modifier.fillMaxWidth().height(1.dp).background(Brand.line),
    )
}

/**
 * A settings row: a two-line label block on the left (title + optional sub)
 * and a right-side trailing slot (value, pill, switch), or a chevron when
 * [trailing] is null. The whole row is tappable when [onClick] is non-null, in
 * which case it tints with the accent colour while pressed.
 */
@Composable
fun SettingsRow(
    title: String,
    sub: String? = null,
    onClick: (() -> Unit)? = null,
    titleColor: Color = Brand.text,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The same interaction source is passed to clickable below, so pressed reflects real touches
    // on the row; with indication = null the background tint is the only press feedback.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()

    // Background and clickable come before padding, so both the tint and the touch target cover
    // the 16 dp padding as well; when onClick is null the row gets no click handling and no tint.
    Row(
        Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null)
                    Modifier
                        .background(if (pressed) Brand.accent.copy(alpha = 0.06f) else Color.Transparent)
                        .clickable(interactionSource = src, indication = null, role = Role.Button, onClick = onClick)
                else Modifier
            )
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label block all the width left over, which pushes the trailing slot
        // or chevron to the right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(title, color = titleColor, fontSize = 14.sp, lineHeight = 20.sp)
            if (sub != null) {
                Spacer(Modifier.height(2.dp))
                Text(sub, color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp)
            }
        }
        // The chevron appears whenever trailing is null, even on rows without onClick, so
        // non-drill-in rows must pass a trailing slot to avoid it.
        if (trailing != null) {
            trailing()
        } else {
            // A bare chevron hint for drill-in rows.
            Text("›", color = Brand.dim, fontSize = 16.sp, lineHeight = 24.sp)
        }
    }
}

/**
 * Map a [Throwable] to the one friendly line the UI shows.
 */
fun friendlyError(e: Throwable): String {
    // Branches are tested top to bottom, so every specific QException subtype must stay above the
    // `is QException` fallback or it would be shadowed. Invalid capitalises the reason and forces
    // exactly one final dot: "pin too short..." becomes "Pin too short.". An unknown Refused code
    // such as "foo" gives "The server refused this (foo).". The "rate_limited" and "not_found"
    // codes share their text with the RateLimited and NotFound types.
    return when (e) {
        is QException.LicenceExpired -> "Your licence expired. Renew to send messages."
        is QException.Invalid -> e.reason.replaceFirstChar { it.uppercase() }.trimEnd('.') + "."
        is QException.Refused -> when (e.code) {
            "license_required" -> "This needs a licence key."
            "device_limit" -> "Your licence doesn't allow another device. Remove one first, or redeem a licence with more devices."
            "license_invalid" -> "That key isn't valid, or it has already been used."
            "rate_limited" -> "Too many attempts. Please wait a little and try again."
            "not_found" -> "That wasn't found. It may have expired."
            "unavailable" -> "The server is busy. Please try again shortly."
            else -> "The server refused this (${e.code})."
        }
        is QException.RateLimited -> "Too many attempts. Please wait a little and try again."
        is QException.NoAccount -> "There's no account on this phone."
        is QException.Unauthorized -> "This phone was signed out."
        is QException.NotAllowed -> "Only admins can do this in this group."
        is QException.GroupFull -> "This group is full (${e.cap} members)."
        is QException.Backup -> BackupText.problem(CoreBackupsRepository.problem(e))
        is QException.NotFound -> "That wasn't found. It may have expired."
        is QException.Network -> "No connection to the server. Check your network and try again."
        is BackupException -> BackupText.problem(e.problem)
        is QException -> "Something went wrong on this phone. Please try again."
        else -> "Something went wrong. Please try again."
    }
}

// ----------------------------------------------------------------------------
// Generic info modal
// ----------------------------------------------------------------------------

/** An info popup with a single OK button, for explanatory taps. */
@Composable
fun InfoModal(
    open: Boolean,
    title: String,
    text: String,
    onClose: () -> Unit,
) {
    // OK calls the same onClose as dismissal, so both ways of closing go through the caller, which
    // owns the open flag.
    QModal(open = open, title = title, onClose = onClose) {
        Text(text, color = Brand.text, fontSize = 14.sp, lineHeight = 21.sp)
        Spacer(Modifier.height(16.dp))
        QButton(text = "OK", onClick = onClose, size = QButtonSize.Md)
    }
}

// ----------------------------------------------------------------------------
// Recovery PIN modal: 6-dot row + the shared Numpad, a stacked action menu on
// the main step, and a typing-mismatch reset. The flow is menu, enter,
// confirm, remove, done.
// ----------------------------------------------------------------------------

@Composable
private fun PinDots(count: Int, length: Int = PIN_LENGTH) {
    // The contentDescription on the row speaks for all the dots at once, so a screen reader hears
    // the progress as one phrase, not six circles.
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
        // One announcement for the whole row ("2 of 6 digits").
        modifier = Modifier.semantics {
            contentDescription = "$count of $length digits"
        },
    ) {
        // A dot is lit when its index is below count: with count 2, dots 0 and 1 are filled and
        // glowing, and dots 2 to 5 are outlined in Brand.dim; any count of length or more lights
        // them all.
        repeat(length) { i ->
            val on = i < count
            Box(
                Modifier
                    .size(12.dp)
                    .qGlow(CircleShape, enabled = on)
                    .background(if (on) Brand.accent else Color.Transparent, CircleShape)
                    .border(1.dp, if (on) Brand.accent else Brand.dim, CircleShape),
            )
        }
    }
}

/**
 * The Recovery PIN manager: change the 6-digit PIN or remove it. The done
 * step tells the user what they now need to restore their account.
 */
@Composable
fun RecoveryPinModal(
    open: Boolean,
    onClose: () -> Unit,
) {
    // The early return runs before any remember, so closing the modal drops all of its state, and
    // reopening always starts at the menu with empty fields and no error.
    if (!open) return
    val core = core()
    val scope = rememberCoroutineScope()

    // step picks which body is drawn; first keeps the PIN typed on the Enter step, and entry holds
    // the digits being typed on the current step.
    var step by remember { mutableStateOf(PinStep.Menu) }
    var first by remember { mutableStateOf("") }
    var entry by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var doneText by remember { mutableStateOf("") }

    // [pin] is the new 6-digit PIN, or null to remove it.
    fun save(pin: String?) {
        // busy is set before the coroutine starts, so the numpad is swapped out and dismissal is
        // blocked from the tap itself, not just once the request begins.
        busy = true
        error = null
        scope.launch {
            try {
                // Removal is sent as an empty string, so setRecoveryPin receives "" rather than
                // null to clear the PIN.
                core.client.setRecoveryPin(pin ?: "")
                doneText = if (pin == null)
                    "Your Recovery PIN is removed. Your Recovery Key alone can now restore your account, so keep it safe."
                else
                    "Your new Recovery PIN is set. You'll need it with your Recovery Key to restore your account."
                step = PinStep.Done
            } catch (e: Throwable) {
                error = friendlyError(e)
                // A failed removal leaves step on Remove, which renders the error next to its
                // buttons. A failed set goes back to Enter, whose error line shows the message
                // until the next digit clears it.
                if (pin != null) {
                    // A failed set starts over from the first entry.
                    step = PinStep.Enter
                    entry = ""
                    first = ""
                }
            } finally {
                // In finally, so busy is cleared after both success and failure, which brings back
                // the numpad or the Cancel button.
                busy = false
            }
        }
    }

    QModal(
        open = true,
        title = "Recovery PIN",
        // Dismissal is ignored while a save is in flight.
        onClose = { if (!busy) onClose() },
    ) {
        // Only Menu, the Enter and Confirm steps, and the Remove step can lead to save; Done is
        // reached only from a successful save.
        when (step) {
            PinStep.Menu -> {
                Text(
                    "Your Recovery PIN protects your Recovery Key: restoring your account on a new phone needs both.",
                    fontSize = 14.sp, lineHeight = 21.sp,
                )
                Spacer(Modifier.height(16.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Clearing first, entry and error makes sure a new attempt never carries over
                    // digits or a message from an earlier one.
                    QButton(text = "Change PIN", onClick = {
                        step = PinStep.Enter; entry = ""; first = ""; error = null
                    }, size = QButtonSize.Md)
                    QButton(text = "Remove PIN", onClick = { step = PinStep.Remove; error = null },
                        kind = QButtonKind.Danger, size = QButtonSize.Md)
                }
            }
            PinStep.Remove -> {
                Text(
                    "Without a PIN, anyone who gets your Recovery Key words could take over your account. Remove it only if you keep the words somewhere very safe.",
                    fontSize = 14.sp, lineHeight = 21.sp,
                )
                if (error != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(error!!, color = Brand.danger, fontSize = 12.sp, lineHeight = 16.sp)
                }
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Cancel is disabled while busy, so the step cannot change under a removal
                    // that is still running.
                    QButton(text = "Cancel", onClick = { step = PinStep.Menu },
                        modifier = Modifier.weight(1f), kind = QButtonKind.Ghost, enabled = !busy,
                        size = QButtonSize.Md)
                    QButton(text = "Remove PIN", onClick = { save(null) },
                        modifier = Modifier.weight(1f), kind = QButtonKind.Danger, loading = busy,
                        size = QButtonSize.Md)
                }
            }
            PinStep.Enter, PinStep.Confirm -> {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        if (step == PinStep.Enter) "Choose a new 6-digit PIN" else "Enter it again to confirm",
                        color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(16.dp))
                    // The dot count follows entry only, so it resets to zero when the Enter step
                    // hands its digits over to first.
                    PinDots(entry.length)
                    Spacer(Modifier.height(12.dp))
                    // The single-space placeholder keeps the error line's height reserved, so the
                    // numpad does not jump when a message appears.
                    Text(error ?: " ", color = Brand.danger, fontSize = 12.sp,
                        lineHeight = 16.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    // While saving, the numpad is replaced, so no further keys can change entry or
                    // step mid-request.
                    if (busy) {
                        QButton(text = "Saving…", onClick = {}, size = QButtonSize.Md, loading = true)
                    } else {
                        Numpad(
                            onKey = { d ->
                                if (entry.length < PIN_LENGTH) {
                                    // Each key press clears the error, so a mismatch or save
                                    // message stays only until the user starts typing again.
                                    entry += d; error = null
                                    if (entry.length == PIN_LENGTH) {
                                        if (step == PinStep.Enter) {
                                            first = entry; entry = ""; step = PinStep.Confirm
                                        } else if (entry == first) {
                                            save(entry)
                                        } else {
                                            // Mismatch: back to entry rather
                                            // than a dead end.
                                            error = "The PINs didn't match. Try again."
                                            first = ""; entry = ""; step = PinStep.Enter
                                        }
                                    }
                                }
                            },
                            onBackspace = { if (entry.isNotEmpty()) entry = entry.dropLast(1) },
                        )
                    }
                }
            }
            PinStep.Done -> {
                Text(doneText, fontSize = 14.sp, lineHeight = 21.sp)
                Spacer(Modifier.height(16.dp))
                // Done closes the modal directly, because busy is already false once the Done step
                // is reached.
                QButton(text = "Done", onClick = onClose, size = QButtonSize.Md)
            }
        }
    }
}
