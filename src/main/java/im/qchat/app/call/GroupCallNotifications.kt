/*
 * Builds and posts the notifications for a group call: the incoming ring and the ongoing-call
 * notice. showIncoming uses incoming, which returns a CallStyle notification, or null if building
 * it threw, plus a plain fallback that is only built when needed. Taps open MainActivity with a
 * prefixed action, while decline and hang-up go to CallActionReceiver as broadcasts. Both
 * notifications use fixed IDs, so posting again replaces the old one. cancelIncoming stops the
 * ringer only when no one-to-one call is ringing.
 */
package im.qchat.app.call

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat

import im.qchat.app.MainActivity
import im.qchat.app.QChatApp
import im.qchat.app.R

/** Group-call notifications: the incoming ring and the ongoing call. */
object GroupCallNotifications {
    /**
     * Fixed IDs let a later post, cancel or foreground start target the same notification;
     * GroupCallService posts ID_ONGOING.
     */
    const val ID_INCOMING = 23
    const val ID_ONGOING = 24

    /**
     * Posting needs no runtime permission below API 33, so the check runs only on 33 and above.
     */
    private fun canNotify(ctx: Context) =
        Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * The intent's action gets the "im.qchat.app.call." prefix, while the extra carries the bare
     * action, such as "gcall/incoming?accept=1".
     */
    private fun activity(ctx: Context, action: String, rc: Int): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).apply {
            this.action = "im.qchat.app.call." + action
            putExtra("im.qchat.app.CALL", action); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Each caller passes its own request code (11, 13, 14), which keeps these PendingIntents
        // apart from one another.
        return PendingIntent.getActivity(ctx, rc, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun broadcast(ctx: Context, action: String, rc: Int): PendingIntent {
        val i = Intent(ctx, CallActionReceiver::class.java).apply { this.action = action }
        return PendingIntent.getBroadcast(ctx, rc, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * A null path, a failed decode or a thrown error leaves the person without an icon, and the
     * notification is still built.
     */
    private fun person(name: String, photo: String?) = Person.Builder().setName(name).setImportant(true).apply {
        if (photo != null) runCatching {
            val opts = BitmapFactory.Options().apply { inSampleSize = 4 } // decode at a quarter of the size
            BitmapFactory.decodeFile(photo, opts)?.let { setIcon(IconCompat.createWithBitmap(it)) }
        }
    }.build()

    fun showIncoming(context: Context, call: GroupCallUi) {
        if (canNotify(context)) {
            val (full, fallback) = incoming(context, call)
            val nm = NotificationManagerCompat.from(context)
            // If posting the CallStyle notification throws, the plain fallback is posted instead.
            if (full != null) runCatching { nm.notify(ID_INCOMING, full) }.onFailure { nm.notify(ID_INCOMING, fallback()) }
            else nm.notify(ID_INCOMING, fallback())
        }
        // The ringer starts even when notifications are not allowed.
        RingService.start(context)
    }

    /**
     * The first value is null when building the CallStyle notification throws, and the caller must
     * then use the fallback.
     */
    fun incoming(context: Context, call: GroupCallUi): Pair<Notification?, () -> Notification> {
        CallNotifications.ensureChannels(context)
        // A null or blank group name shows as "Group".
        val group = call.groupName?.takeIf { it.isNotBlank() } ?: "Group"
        val kind = if (call.video) "Group video call" else "Group voice call"
        val full = activity(context, "gcall/incoming", 11)
        val decline = broadcast(context, CallActionReceiver.ACTION_GROUP_DECLINE, 12)
        // Join opens the same screen as the full-screen intent but adds "accept=1" and uses its
        // own request code.
        val accept = activity(context, "gcall/incoming?accept=1", 13)
        val styled = runCatching {
            incomingBase(context, group, call, kind, full).setStyle(
                NotificationCompat.CallStyle.forIncomingCall(person(group, call.groupPhoto), decline, accept).setIsVideo(call.video),
            ).build()
        }.getOrNull()
        // The plain version has no CallStyle, so it needs explicit Decline and Join buttons.
        val fallback: () -> Notification = {
            incomingBase(context, group, call, kind, full)
                .addAction(0, "Decline", decline)
                .addAction(0, "Join", accept)
                .build()
        }
        return styled to fallback
    }

    /** The builder shared by the CallStyle notification and its plain fallback. */
    private fun incomingBase(
        ctx: Context, group: String, call: GroupCallUi, kind: String, full: PendingIntent,
    ): NotificationCompat.Builder =
        NotificationCompat.Builder(ctx, "calls_incoming")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF0EA5E9.toInt())
            .setContentTitle(group)
            .setContentText(
                // Names the caller when known.
                call.callerName?.let { "$it is calling · $kind" } ?: "$kind · end-to-end encrypted",
            )
            .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true).setAutoCancel(false).setTimeoutAfter(CallManager.RING_TIMEOUT_MS)
            .setContentIntent(full).setFullScreenIntent(full, true)

    fun cancelIncoming(context: Context) {
        // Keep the ringer going while a one-to-one call is ringing.
        val one = (context.applicationContext as QChatApp).core.calls.state.value
        // With no one-to-one call, the phase is null, which is not Incoming, so the ringer stops.
        if (one?.phase != CallPhase.Incoming) {
            RingService.stop(context)
        }
        // The incoming notification is cancelled even when the ringer keeps going.
        NotificationManagerCompat.from(context).cancel(ID_INCOMING)
    }

    fun ongoing(context: Context, call: GroupCallUi, styled: Boolean = true): Notification {
        CallNotifications.ensureChannels(context)
        val hangup = broadcast(context, CallActionReceiver.ACTION_GROUP_HANGUP, 15)
        // For example, a null group name gives "Group call · Q Chat".
        val group = "Group call · " + (call.groupName?.takeIf { it.isNotBlank() } ?: "Q Chat")
        val b = NotificationCompat.Builder(context, "calls_ongoing")
            .setSmallIcon(R.drawable.ic_notification).setColor(0xFF0EA5E9.toInt())
            .setContentTitle(group)
            .setContentText(
                when (call.phase) {
                    GroupPhase.InCall -> "${call.people} in the call"
                    GroupPhase.Reconnecting -> "Reconnecting…"
                    // When the call has ended, the end reason is shown if there is one.
                    GroupPhase.Ended -> call.call.endReason ?: "Call ended"
                    else -> "Connecting…"
                },
            )
            .setCategory(NotificationCompat.CATEGORY_CALL).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOngoing(true).setSilent(true).setContentIntent(activity(context, "gcall/active", 14))
        // GroupCallService passes styled = false when the CallStyle version fails to post or
        // start.
        if (styled) {
            b.setStyle(
                NotificationCompat.CallStyle.forOngoingCall(person(group, call.groupPhoto), hangup).setIsVideo(call.anyVideo),
            )
        } else b.addAction(0, "Hang up", hangup)
        // Running timer since the call connected.
        call.connectedAt?.let {
            // The chronometer counts up from connectedAt. There is no timer before the call
            // connects.
            b.setUsesChronometer(true).setShowWhen(true).setWhen(it)
        }
        return b.build()
    }
}
