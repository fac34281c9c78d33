package im.qchat.app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import im.qchat.app.ui.settings.AlertPrefs
import im.qchat.app.ui.settings.AppPrefs
import im.qchat.app.ui.settings.ChatAlert
import im.qchat.app.ui.settings.NotificationPrefs

/**
 * Notification channels: shared ones for each kind of notification and optional ones per chat.
 *
 * Message and chat channels are **versioned**: when their alert settings change, a new channel
 * is created under the next version and the old one is deleted.
 */
object Channels {
    /**
     * Channel ids outlive the app's settings; changing these strings leaves the old channels on
     * the device.
     */
    private const val MESSAGES = "messages"
    private const val GROUPS = "group_messages"
    const val REACTIONS = "reactions"
    const val MISSED_CALLS = "missed_calls"
    const val OTHER = "other"

    const val GROUP_CHATS = "chats"
    const val GROUP_CALLS = "calls"
    const val GROUP_OTHER = "other"

    private val AUDIO = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    private fun base(group: Boolean) = if (group) GROUPS else MESSAGES

    private fun id(group: Boolean, version: Int): String {
        val base = base(group)
        // Version 0 keeps the bare id, so "messages" at 0 and "messages_v2" at 2.
        return if (version == 0) base else "${base}_v$version"
    }

    /** The current message channel for group chats or for direct chats. */
    fun messages(context: Context, group: Boolean): String =
        id(group, AppPrefs.of(context).notifications.version(group))

    /** Creates the channel groups and the channels. */
    fun ensure(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)

        manager.createNotificationChannelGroups(
            listOf(
                NotificationChannelGroup(GROUP_CHATS, "Chats"),
                NotificationChannelGroup(GROUP_CALLS, "Calls"),
                NotificationChannelGroup(GROUP_OTHER, "Other"),
            ),
        )

        // Message channels at their current version, created only if missing.
        val notifications = AppPrefs.of(context).notifications
        // false is direct chats, true is group chats.
        for (channel in listOf(false, true)) {
            val messageId = messages(context, channel)
            // An existing channel keeps the user's choices and can't be given a new sound or
            // vibration. That is why changed alerts get a new versioned id instead.
            if (manager.getNotificationChannel(messageId) == null) {
                manager.createNotificationChannel(messageChannel(messageId, channel, notifications.alerts(channel)))
            }
        }

        // Fixed channels are created on every call; for those that already exist, the user's
        // settings stay as they are.
        manager.createNotificationChannel(
            NotificationChannel(REACTIONS, "Reactions", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "When someone reacts to your message"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                group = GROUP_CHATS
            },
        )

        manager.createNotificationChannel(
            NotificationChannel(MISSED_CALLS, "Missed calls", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Calls you didn't answer"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                group = GROUP_CALLS
            },
        )

        manager.createNotificationChannel(
            NotificationChannel(OTHER, "Other", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Quiet notices, such as a reply that couldn't be sent"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                group = GROUP_OTHER
            },
        )
    }

    private fun messageChannel(id: String, group: Boolean, a: AlertPrefs) =
        NotificationChannel(
            id,
            if (group) "Group messages" else "Messages",
            if (a.highPriority) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = if (group) "New messages in groups" else "New messages in your chats"
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            setShowBadge(true)
            enableVibration(a.vibrate)
            setSound(sound(a.tone), AUDIO)
            setGroup(GROUP_CHATS)
        }

    /**
     * The alert settings of a message channel changed: creates the channel under the next
     * version and deletes the previous one.
     */
    fun messagesChanged(context: Context, group: Boolean) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val a = AppPrefs.of(context).notifications
        // The current id is read before the bump; reading it after would delete the channel just
        // created.
        val previous = messages(context, group)
        val version = a.bumpVersion(group)
        manager.createNotificationChannel(messageChannel(id(group, version), group, a.alerts(group)))
        // The new channel is created first, then the old one is deleted. A failed delete is
        // ignored.
        runCatching { manager.deleteNotificationChannel(previous) }
        // Custom chats of the same kind get a new channel version too; group chat keys are 64 long.
        for (key in a.customChats()) if ((key.length == 64) == group) setChat(context, key, a.chat(key))
    }

    /**
     * Resets the notification settings, deletes the custom chat channels and recreates the
     * message channels.
     */
    fun reset(context: Context) {
        // The custom chat keys are taken before reset so their channels can still be found
        // afterwards.
        val a = AppPrefs.of(context).notifications
        val chats = a.customChats()
        a.reset()
        val manager = context.getSystemService(NotificationManager::class.java)
        // Matching on the prefix removes every version of the chat's channel, not only the current
        // one.
        for (key in chats) dropChatChannels(manager, key)
        // Bumping both kinds gives fresh message channels built from the reset alerts.
        for (group in listOf(false, true)) messagesChanged(context, group)
    }

    /**
     * Channel for a chat: its own channel if it has a custom alert, otherwise the message
     * channel of its kind.
     */
    fun forChat(context: Context, key: String, title: String, group: Boolean): String {
        val parent = messages(context, group)
        // Without a custom alert, the chat posts to the shared channel of its kind.
        val chat = AppPrefs.of(context).notifications.chat(key) ?: return parent
        val manager = context.getSystemService(NotificationManager::class.java)
        val id = chatId(key, chat.version)
        // The title and importance are fixed when the channel is first created; later calls return
        // the existing one unchanged.
        if (manager.getNotificationChannel(id) != null) return id
        // Importance follows the kind's high-priority setting at creation time, not a per-chat
        // setting.
        val importance = if (AppPrefs.of(context).notifications.alerts(group).highPriority) {
            NotificationManager.IMPORTANCE_HIGH
        } else {
            NotificationManager.IMPORTANCE_DEFAULT
        }
        manager.createNotificationChannel(
            NotificationChannel(id, title.ifBlank { "Chat" }, importance).apply {
                description = "Custom notifications for this chat"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                enableVibration(chat.vibrate)
                setSound(sound(chat.tone), AUDIO)
                setGroup(GROUP_CHATS)
                // Conversation channels exist from API 30.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) setConversationId(parent, key)
            },
        )
        return id
    }

    /**
     * Sets or clears the custom alert of a chat. The version is bumped and the old chat channel
     * deleted; the new one is created by [forChat].
     */
    fun setChat(context: Context, key: String, alert: ChatAlert?) {
        val a = AppPrefs.of(context).notifications
        val previous = a.chat(key)
        // Version 3 becomes 4, so the next id is chat_<key>_v4 and never reuses a deleted channel
        // id. A null alert clears the entry.
        a.setChat(key, alert?.copy(version = (previous?.version ?: 0) + 1))
        val manager = context.getSystemService(NotificationManager::class.java)
        // Only the old channel is deleted here; forChat creates the new one when it is next
        // needed.
        previous?.let { runCatching { manager.deleteNotificationChannel(chatId(key, it.version)) } }
    }

    private fun dropChatChannels(manager: NotificationManager, key: String) {
        for (channel in manager.notificationChannels) {
            // The trailing underscore stops key "ab" from matching "chat_abc_v1".
            if (channel.id.startsWith("chat_${key}_")) {
                runCatching { manager.deleteNotificationChannel(channel.id) }
            }
        }
    }

    private fun chatId(key: String, version: Int) = "chat_${key}_v$version"

    /** The default notification sound for a `null` tone, no sound for an empty one. */
    private fun sound(tone: String?): Uri? = when {
        // A null tone plays the default notification sound, and an empty one is silent.
        tone == null -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        tone.isEmpty() -> null
        else -> Uri.parse(tone)
    }

    /** Opens the system notification settings of the app or of one of its channels. */
    fun openSystemSettings(context: Context, channel: String? = null, conversation: String? = null) {
        val intent = if (channel == null) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, channel).apply {
                    // The conversation extra is only passed from API 30, where conversation
                    // channels exist.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && conversation != null) {
                        putExtra(Settings.EXTRA_CONVERSATION_ID, conversation)
                    }
                }
        }
        // NEW_TASK lets a non-activity context start the screen. A missing settings screen is
        // ignored.
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
