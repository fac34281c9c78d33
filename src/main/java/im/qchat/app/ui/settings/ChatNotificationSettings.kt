/*
 * Shows a modal for giving one chat its own notification tone and vibration, plus a one-word hint
 * for that chat's Settings row. The chat's current ChatAlert, or null when custom notifications
 * are off, is read from AppPrefs into remembered state. Every change goes through save, which
 * writes via Channels.setChat and then rereads the stored value, so the screen always reflects
 * what was stored rather than what was requested.
 */
package im.qchat.app.ui.settings

import android.content.Context
import android.os.Build

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.qchat.app.notify.Channels
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.components.QToggle
import im.qchat.app.ui.theme.Brand

/** Per-chat custom notifications: tone and vibrate. */
@Composable
fun CustomNotificationsModal(
  open: Boolean,
  key: String,
  title: String,
  group: Boolean,
  onClose: () -> Unit,
) {
  // Returning before any remember call means no alert state is kept while the modal is closed; it
  // is read from preferences again on the next open.
  if (!open) return
  val context = LocalContext.current
  val notifications = AppPrefs.of(context).notifications

  // Keyed on the chat key so that switching to another chat reloads that chat's stored alert
  // instead of keeping the previous one.
  var alert by remember(key) { mutableStateOf(notifications.chat(key)) }
  val defaults = notifications.alerts(group)

  // Writes the chat's channel, then reloads what was stored.
  fun save(next: ChatAlert?) {
    Channels.setChat(context, key, next)
    alert = notifications.chat(key)
  }

  // A picked tone is applied only while an alert exists; with custom notifications off, the choice
  // is dropped.
  val pickTone = rememberTonePicker(alert?.tone) { uri ->
    alert?.let { save(it.copy(tone = uri)) }
  }

  QModal(open = true, title = "Custom notifications", onClose = onClose) {
    Text(
      "Give $title its own sound and vibration. Muting is under Mute.",
      color = Brand.dim,
      fontSize = 13.sp,
      lineHeight = 19.sp,
    )
    Spacer(Modifier.height(8.dp))

    SettingsRow(
      title = "Use custom notifications",
      trailing = {
        QToggle(alert != null, { on ->
          save(if (on) ChatAlert(defaults.tone, defaults.vibrate, 0) else null)
        }, contentDescription = "Use custom notifications")
      },
    )

    // Copied to a local val so the compiler can smart-cast the delegated state to non-null inside
    // the block.
    val a = alert
    if (a != null) {
      RowDivider()
      SettingsRow(
        title = "Notification tone",
        sub = toneName(context, a.tone),
        onClick = pickTone,
      )
      RowDivider()
      SettingsRow(
        title = "Vibrate",
        trailing = {
          QToggle(a.vibrate, { on ->
            save(a.copy(vibrate = on))
          }, contentDescription = "Vibrate")
        },
      )
    }

    // This row is shown only on Android 11 (API 30) and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      RowDivider()
      SettingsRow(
        title = "More in Android settings",
        sub = "Priority conversation, bubbles, lock screen",
        onClick = {
          Channels.openSystemSettings(context, Channels.forChat(context, key, title, group), key)
        },
      )
    }
  }
}

/** What a chat currently shows in its Settings row. */
fun customNotificationsHint(context: Context, key: String): String =
  if (AppPrefs.of(context).notifications.chat(key) != null) "On" else "Off"
