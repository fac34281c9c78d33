/*
 * Builds the privacy and security part of the settings screen as a run of rows split by dividers.
 * State arrives as caller-owned delegates: mutable ones the rows change directly, and read-only
 * ones whose rows write through prefs. The read receipts and typing toggles share both flags and
 * one error slot. The timer picker stores its choice in prefs first, then syncs it to the core and
 * may roll it back on failure.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.qchat.app.data.Core
import im.qchat.app.ui.components.PillSelect
import im.qchat.app.ui.components.PillSize
import im.qchat.app.ui.theme.Brand

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.SettingsRowsCard(
    scope: CoroutineScope,
    core: Core,
    prefs: AppPrefs,
    onPrivateNotes: () -> Unit,
    typingDelegate: MutableState<Boolean>,
    readReceiptsDelegate: MutableState<Boolean>,
    blockedCountDelegate: MutableState<Int?>,
    privacyErrorDelegate: MutableState<String?>,
    blockedListDelegate: MutableState<Boolean>,
    screenDelegate: State<Boolean>,
    keyboardDelegate: State<Boolean>,
    relayDelegate: State<Boolean>,
    timerDelegate: State<String>,
) {
    // Read by delegate so the row text recomposes when the count or error changes elsewhere.
    val blockedCount by blockedCountDelegate
    val privacyError by privacyErrorDelegate

    // The privacy error from either toggle shows as this row's subtitle.
    SettingsRow(
        title = "Read receipts",
        sub = privacyError,
        trailing = {
            ReadReceiptsToggle(
                scope = scope,
                core = core,
                readReceipts = readReceiptsDelegate,
                typing = typingDelegate,
                privacyError = privacyErrorDelegate,
            )()
        },
    )
    RowDivider()
    // Same delegates as the read receipts toggle with roles swapped, so each toggle can see the
    // other's flag.
    SettingsRow(
        title = "Typing indicators",
        trailing = {
            TypingIndicatorsToggle(
                scope = scope,
                core = core,
                typing = typingDelegate,
                readReceipts = readReceiptsDelegate,
                privacyError = privacyErrorDelegate,
            )()
        },
    )

    RowDivider()
    // Tapping only sets blockedListDelegate; showing the list is left to whoever observes it.
    SettingsRow(
        title = "Blocked contacts",
        sub = when (blockedCount) {
            // A count not yet loaded (null) reads as nobody blocked; 3 gives "3 people".
            null, 0 -> "No one is blocked"
            1 -> "1 person"
            else -> "$blockedCount people"
        },
        onClick = { blockedListDelegate.value = true },
    )

    RowDivider()
    SettingsRow(
        title = "Private notes",
        sub = "Links that open once, then the note is destroyed",
        onClick = onPrivateNotes,
    )

    RowDivider()
    KeyTransparencyRow()

    RowDivider()
    SettingsRow(
        title = "Screen security",
        sub = "Block screenshots, hide in app switcher",
        trailing = {
            ScreenSecurityToggle(
                prefs = prefs,
                screen = screenDelegate,
            )()
        },
    )

    RowDivider()
    SettingsRow(
        title = "Incognito keyboard",
        sub = "Asks your keyboard not to learn what you type",
        trailing = {
            IncognitoKeyboardToggle(
                prefs = prefs,
                keyboard = keyboardDelegate,
            )()
        },
    )

    RowDivider()
    AppLockRows(prefs)

    RowDivider()
    // relay is read from the caller's State while writes go only to prefs, so the switch reflects
    // a change only when that State does.
    SettingsRow(
        title = "Always relay calls",
        sub = "Hides your IP address from the other person",
        trailing = {
            val relay by relayDelegate
            Toggle(relay, "Always relay calls", prefs::setAlwaysRelayCalls)
        },
    )

    RowDivider()
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text("Default disappearing timer", color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(12.dp))
        // Choices go to prefs, and the selected pill follows timerDelegate rather than local
        // state. The core keeps it too, for the chats this account starts.
        PillSelect(
            options = TIMER_OPTIONS,
            value = timerDelegate.value,
            onChange = { choice ->
                val previous = timerDelegate.value
                prefs.setDefaultTimer(choice)
                scope.launch {
                    // Sends the core's current synced settings back with just the default timer
                    // replaced, in seconds as prefs now holds it. On failure the earlier choice is
                    // restored only if the failed choice is still selected: pick A then B, and if
                    // A's sync fails after B is chosen, B stays.
                    runCatching { core.client.setSyncedSettings(core.client.syncedSettings().copy(defaultExpireTimer = prefs.defaultTimerSeconds)) }
                        .onFailure { if (timerDelegate.value == choice) prefs.setDefaultTimer(previous) }
                }
            },
            size = PillSize.Sm,
        )
    }
}
