/*
 * Builds the notification section of settings and the one-time permission prompts as Compose UI.
 * NotificationRows shows the push mode and Fix rows for system permissions, which it reads from
 * Android on first composition and again on each resume, along with distributor toggles, previews
 * and conversation tones. AlertRows edits the Messages or Groups alert prefs and tells Channels
 * when the channel must change. rememberTonePicker and toneName use one tone encoding: null is the
 * default tone, an empty string is silence, and anything else is a ringtone URI string.
 * BackgroundModal is shared by the settings Fix button and BackgroundPrompt, which asks only while
 * the app is unlocked and the matching "asked" pref is unset.
 */
package im.qchat.app.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import im.qchat.app.lock.AppLock
import im.qchat.app.notify.Battery
import im.qchat.app.notify.Channels
import im.qchat.app.notify.FullScreenCalls
import im.qchat.app.notify.Push
import im.qchat.app.notify.PushMode
import im.qchat.app.notify.UnifiedPushSupport
import im.qchat.app.ui.components.PillOption
import im.qchat.app.ui.components.PillSelect
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.components.QToggle
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.qFont

/**
 * Shown under the push mode row whatever the mode.
 */
private const val PRIVACY_NOTE =
  "Wake-ups carry no message, name or sender. Your phone fetches and decrypts messages itself."

/** Push status, fixes for missing system permissions, distributor choice, previews and
 *  conversation tones. */
@Composable
fun NotificationRows(prefs: AppPrefs) {
  val context = LocalContext.current
  val pushMode by Push.mode.collectAsState()
  val distributor by Push.distributor.collectAsState()
  val previewMode by prefs.notifications.previewMode.collectAsState()
  val conversationTones by prefs.notifications.conversationTones.collectAsState()
  var previewsOpen by remember { mutableStateOf(false) }
  // These four values are snapshots of system state; remember seeds them once and the resume
  // effect below refreshes them, so a row updates after the user returns from the system screen a
  // Fix button opened.
  var unrestricted by remember { mutableStateOf(Battery.unrestricted(context)) }
  var fullScreen by remember { mutableStateOf(FullScreenCalls.allowed(context)) }
  // A remembered lambda rather than a value, so the first composition and the resume effect run
  // the same check.
  val notificationsEnabled =
    remember(context) { { NotificationManagerCompat.from(context).areNotificationsEnabled() } }
  var notificationsOn by remember { mutableStateOf(notificationsEnabled()) }
  var distributors by remember { mutableStateOf(UnifiedPushSupport.distributors(context)) }
  var explain by remember { mutableStateOf(false) }

  // Re-read on every resume.
  LifecycleResumeEffect(Unit) {
    unrestricted = Battery.unrestricted(context)
    fullScreen = FullScreenCalls.allowed(context)
    notificationsOn = notificationsEnabled()
    distributors = UnifiedPushSupport.distributors(context)
    // LifecycleResumeEffect requires this call; nothing needs undoing on pause.
    onPauseOrDispose {}
  }

  // For UnifiedPush with no chosen distributor the label falls back to the word, giving
  // "UnifiedPush (distributor)".
  val modeLabel =
    when (pushMode) {
      PushMode.FCM -> "Google push (Firebase)"
      PushMode.UNIFIED_PUSH ->
        "UnifiedPush (${distributor?.let { UnifiedPushSupport.label(context, it) } ?: "distributor"})"
      PushMode.CONNECTION -> "Q Chat background connection"
    }
  SettingsRow(title = modeLabel, sub = PRIVACY_NOTE, trailing = {})

  // Shown only while notifications are off for the whole app; it disappears on the next resume
  // once they are turned on.
  if (!notificationsOn) {
    RowDivider()
    SettingsRow(
      title = "Notifications are off",
      sub = "Android won't show Q Chat's messages or calls",
      trailing = {
        QButton(
          "Fix",
          onClick = {
            runCatching {
              // If startActivity throws, for example when no activity handles the intent,
              // runCatching swallows the exception and the tap does nothing.
              context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                  .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
              )
            }
          },
          size = QButtonSize.Sm,
          kind = QButtonKind.Primary,
        )
      },
    )
  }

  RowDivider()
  // The subtitle has three cases: unrestricted, restricted in CONNECTION mode, and restricted in
  // any other mode. Fix opens BackgroundModal instead of going straight to the system.
  SettingsRow(
    title = "Run in the background",
    sub =
      if (unrestricted) "On: messages arrive while your phone sleeps"
      else if (pushMode == PushMode.CONNECTION)
        "Off: Android may hold messages back for minutes or hours"
      else
        "Off: the battery saver may delay or drop notifications while your phone is locked",
    trailing = {
      if (unrestricted) Badge("ON", Brand.success)
      else
        QButton("Fix", onClick = { explain = true }, size = QButtonSize.Sm, kind = QButtonKind.Primary)
    },
  )

  // Shown only on Android 14 (UPSIDE_DOWN_CAKE) and later; older versions get no row at all.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
    RowDivider()
    SettingsRow(
      title = "Calls on the lock screen",
      sub =
        if (fullScreen) "On: incoming calls ring full screen, even when your phone is locked"
        else "Off: on a locked phone a call is only a notification",
      trailing = {
        if (fullScreen) Badge("ON", Brand.success)
        else
          QButton(
            "Fix",
            onClick = { FullScreenCalls.request(context) },
            size = QButtonSize.Sm,
            kind = QButtonKind.Primary,
          )
      },
    )
  }

  // One toggle per installed UnifiedPush distributor; turning one on chooses it.
  for (pkg in distributors) {
    val label = UnifiedPushSupport.label(context, pkg)
    // Both conditions must hold, so in FCM or CONNECTION mode every distributor toggle shows off
    // even if a distributor is stored.
    val active = pushMode == PushMode.UNIFIED_PUSH && distributor == pkg
    RowDivider()
    SettingsRow(
      title = "Use $label for notifications",
      sub = "Saves battery: $label wakes Q Chat, so it needn't stay connected",
      trailing = {
        QToggle(
          checked = active,
          onCheckedChange = { on ->
            if (on) {
              // The distributor is chosen before the flag is set, and Push.apply runs after either
              // branch. Turning a toggle off only clears the flag here and leaves the chosen
              // distributor as it is.
              UnifiedPushSupport.choose(context, pkg)
              prefs.setUseUnifiedPush(true)
            } else {
              prefs.setUseUnifiedPush(false)
            }
            Push.apply(context)
          },
          contentDescription = "Use $label for notifications",
        )
      },
    )
  }

  RowDivider()
  // Tapping opens the previews modal further down.
  SettingsRow(
    title = "Notification previews",
    sub = previewMode.label,
    onClick = { previewsOpen = true },
  )

  RowDivider()
  SettingsRow(
    title = "Conversation tones",
    sub = "A soft sound for new messages in the chat you have open",
    trailing = {
      QToggle(
        checked = conversationTones,
        onCheckedChange = prefs.notifications::setConversationTones,
        contentDescription = "Conversation tones",
      )
    },
  )

  // Closing this copy only resets explain; unlike BackgroundPrompt, it records nothing as asked.
  BackgroundModal(open = explain, onClose = { explain = false })

  QModal(open = previewsOpen, title = "Notification previews", onClose = { previewsOpen = false }) {
    Text(
      "What message notifications show. The lock screen never shows names or messages.",
      color = Brand.dim,
      fontSize = 13.sp,
      lineHeight = 19.sp,
    )
    Spacer(Modifier.height(12.dp))
    // A picked id that PreviewMode.of cannot map is ignored, but the modal still closes.
    PillSelect(
      options = PreviewMode.entries.map { PillOption(it.id, it.label) },
      value = previewMode.id,
      onChange = { id ->
        PreviewMode.of(id)?.let { prefs.notifications.setPreviewMode(it) }
        previewsOpen = false
      },
    )
  }
}

/** Tone / vibrate / priority / reactions for Messages or Groups. */
@Composable
fun AlertRows(group: Boolean) {
  val context = LocalContext.current
  // Prefs are looked up here from the context rather than passed in as in NotificationRows.
  val np = AppPrefs.of(context).notifications
  // Every save copies from the current a, so a change to one field keeps the other fields' values.
  val a by (if (group) np.groups else np.messages).collectAsState()

  // Tone, vibration and priority changes rebuild the messages channel; reactions don't.
  fun save(next: AlertPrefs, newChannel: Boolean) {
    // Prefs are written first, then the channel is rebuilt only when newChannel is true.
    np.setAlerts(group, next)
    if (newChannel) Channels.messagesChanged(context, group)
  }

  val tone = a.tone
  // The picker preselects the current tone, and a pick is saved with a channel rebuild, like
  // vibrate and priority.
  val pickTone = rememberTonePicker(tone) { save(a.copy(tone = it), true) }
  // Shows "Default", "None", the ringtone's title, or "Custom", as toneName decides.
  SettingsRow(title = "Notification tone", sub = toneName(context, a.tone), onClick = pickTone)

  RowDivider()
  SettingsRow(
    title = "Vibrate",
    trailing = {
      QToggle(
        checked = a.vibrate,
        onCheckedChange = { save(a.copy(vibrate = it), true) },
        contentDescription = "Vibrate",
      )
    },
  )

  RowDivider()
  SettingsRow(
    title = "Use high priority notifications",
    sub = "Show previews at the top of the screen",
    trailing = {
      QToggle(
        checked = a.highPriority,
        onCheckedChange = { save(a.copy(highPriority = it), true) },
        contentDescription = "High priority notifications",
      )
    },
  )

  RowDivider()
  SettingsRow(
    title = "Reaction notifications",
    sub = "When someone reacts to a message you sent",
    trailing = {
      QToggle(
        checked = a.reactions,
        onCheckedChange = { save(a.copy(reactions = it), false) },
        contentDescription = "Reaction notifications",
      )
    },
  )

  RowDivider()
  // Opens the system page for this group's messages channel, which holds settings this screen does
  // not offer.
  SettingsRow(
    title = "More in Android settings",
    sub = "Light, lock screen, Do Not Disturb",
    onClick = { Channels.openSystemSettings(context, Channels.messages(context, group)) },
  )
}

@Composable
fun ResetNotificationsRow() {
  // The local context, passed only to Channels.reset.
  val ntf = LocalContext.current
  var confirm by remember { mutableStateOf(false) }
  SettingsRow(
    title = "Reset notification settings",
    onClick = { confirm = true },
    titleColor = Brand.danger,
  )
  // Cancel just closes the modal; Reset closes it and then calls Channels.reset.
  QModal(open = confirm, title = "Reset notification settings?", onClose = { confirm = false }) {
    Text(
      "Tones, vibration, priority, previews and every chat's custom notifications go back to the defaults.",
      color = Brand.text,
      fontSize = 14.sp,
      lineHeight = 21.sp,
    )
    Spacer(Modifier.height(16.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      QButton(
        "Cancel",
        onClick = { confirm = false },
        kind = QButtonKind.Ghost,
        size = QButtonSize.Md,
        modifier = Modifier.weight(1f),
      )
      QButton(
        "Reset",
        onClick = { confirm = false; Channels.reset(ntf) },
        kind = QButtonKind.Danger,
        size = QButtonSize.Md,
        modifier = Modifier.weight(1f),
      )
    }
  }
}

/** Opens Android's own ringtone picker and reports the pick back. */
@Composable
fun rememberTonePicker(current: String?, onPicked: (String?) -> Unit): () -> Unit {
  // A result other than RESULT_OK, such as the user backing out, or a missing data intent returns
  // early without calling onPicked, so the stored tone is unchanged.
  val launcher =
    rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
      val data = result.data ?: return@rememberLauncherForActivityResult
      // The picker returns no URI when Silent is picked, so that case is stored as "". The default
      // entry is stored as null, and any other URI as its string.
      val uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
          // Android 13 (TIRAMISU) and later have the typed getParcelableExtra; older versions use
          // the deprecated generic form.
          data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
        else
          @Suppress("DEPRECATION")
          data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
      // null stands for the system default tone, "" for silence.
      onPicked(
        if (uri == null) ""
        else if (RingtoneManager.isDefault(uri)) null
        else uri.toString()
      )
    }
  // Keyed on current, so the returned lambda always opens the picker on the latest tone.
  return remember(launcher, current) {
    {
      // The reverse of the result mapping: a null tone becomes DEFAULT_NOTIFICATION_URI, ""
      // becomes null so the picker highlights Silent, and any other value is parsed as a URI.
      val existing =
        when {
          current == null -> Settings.System.DEFAULT_NOTIFICATION_URI
          current.isEmpty() -> null
          else -> Uri.parse(current)
        }
      // Failures to start the picker are ignored.
      runCatching {
        launcher.launch(
          Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
            .putExtra(
              RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
              Settings.System.DEFAULT_NOTIFICATION_URI,
            )
            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing)
        )
      }
    }
  }
}

/**
 * Uses the same encoding as the picker. If loading the ringtone throws, returns null or gives a
 * null title, the label is "Custom".
 */
fun toneName(context: Context, tone: String?): String =
  when {
    tone == null -> "Default"
    tone.isEmpty() -> "None"
    else -> runCatching { RingtoneManager.getRingtone(context, Uri.parse(tone))?.getTitle(context) }.getOrNull()
      ?: "Custom"
  }

/**
 * Both paragraphs change with the push mode, because in CONNECTION mode the app keeps its own
 * connection, while in the other modes it runs only briefly per message.
 */
@Composable
fun BackgroundModal(open: Boolean, onClose: () -> Unit) {
  val context = LocalContext.current
  val mode by Push.mode.collectAsState()
  QModal(open = open, title = "Run in the background", onClose = onClose) {
    Text(
      if (mode == PushMode.CONNECTION)
        "This phone has no Google push service, so Q Chat keeps its own encrypted connection open to receive your messages. Android pauses apps in the background to save battery, which can hold messages back for minutes or even hours."
      else
        "When a message arrives, Q Chat gets a few seconds to fetch and decrypt it on your phone before it can show a notification. Battery savers, especially while the phone is locked, can cut that short, and notifications arrive late or not at all.",
      color = Brand.text,
      fontSize = 14.sp,
      lineHeight = 21.sp,
    )
    Spacer(Modifier.height(12.dp))
    Text(
      if (mode == PushMode.CONNECTION)
        "Allow Q Chat to run in the background and they arrive right away. The connection is quiet almost all the time and uses very little battery. Nothing about you or your messages is shared with anyone."
      else
        "Allow Q Chat to run in the background and they arrive right away. It only runs for a moment per message and uses very little battery. Nothing about you or your messages is shared with anyone.",
      color = Brand.dim,
      fontSize = 13.sp,
      lineHeight = 19.sp,
    )
    Spacer(Modifier.height(16.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      QButton(
        "Not now",
        onClick = onClose,
        kind = QButtonKind.Ghost,
        size = QButtonSize.Md,
        modifier = Modifier.weight(1f),
      )
      // onClose runs before Battery.request. Under BackgroundPrompt this marks the prompt asked,
      // even if the user then declines in the system screen.
      QButton(
        "Allow",
        onClick = {
          onClose()
          Battery.request(context)
        },
        size = QButtonSize.Md,
        modifier = Modifier.weight(1f),
      )
    }
  }
}

/** Asks once about running in the background, and once about full-screen calls on the lock screen. */
@Composable
fun BackgroundPrompt() {
  val context = LocalContext.current
  val prefs = AppPrefs.of(context)
  val mode by Push.mode.collectAsState()
  val backgroundAsked by prefs.backgroundAsked.collectAsState()
  val fullScreenAsked by prefs.fullScreenAsked.collectAsState()
  val locked by AppLock.locked.collectAsState()
  var open by remember { mutableStateOf(false) }
  var openFullScreen by remember { mutableStateOf(false) }
  // The calls prompt only opens when the background prompt does not.
  LaunchedEffect(mode, backgroundAsked, fullScreenAsked, locked) {
    // Opens only if the prompt has not been asked, the app is unlocked and battery use is still
    // restricted.
    open = !backgroundAsked && !locked && !Battery.unrestricted(context)
    // For example, on a first run with battery restricted: open is true and openFullScreen false.
    // Closing the background modal sets backgroundAsked, the effect reruns, open turns false, and
    // the calls prompt can then open.
    openFullScreen = !open && !fullScreenAsked && !locked && !FullScreenCalls.allowed(context)
  }

  BackgroundModal(
    open = open,
    onClose = {
      open = false
      prefs.setBackgroundAsked()
    },
  )

  // Every way out of this modal (dismiss, Not now and Allow) records fullScreenAsked, so the
  // effect never reopens it.
  QModal(
    open = openFullScreen,
    title = "Calls on the lock screen",
    onClose = {
      openFullScreen = false
      prefs.setFullScreenAsked()
    },
  ) {
    Text(
      "Android needs your permission to show an incoming Q Chat call full screen when your phone is locked, like a phone call. Without it, calls only show as a notification.",
      color = Brand.text,
      fontSize = 14.sp,
      lineHeight = 21.sp,
    )
    Spacer(Modifier.height(16.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      QButton(
        "Not now",
        onClick = {
          openFullScreen = false
          prefs.setFullScreenAsked()
        },
        kind = QButtonKind.Ghost,
        size = QButtonSize.Md,
        modifier = Modifier.weight(1f),
      )
      // The prompt is marked asked before the system request, so it does not come back even if the
      // user declines there.
      QButton(
        "Allow",
        onClick = {
          openFullScreen = false
          prefs.setFullScreenAsked()
          FullScreenCalls.request(context)
        },
        size = QButtonSize.Md,
        modifier = Modifier.weight(1f),
      )
    }
  }
}

@Composable
private fun Badge(text: String, color: Color) {
  Text(
    text,
    color = color,
    style = qFont(TextStyle(fontSize = 10.sp, lineHeight = 15.sp, letterSpacing = 0.3.em)),
  )
}
