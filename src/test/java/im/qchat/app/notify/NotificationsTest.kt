/*
 * Tests message notifications as the running app builds them. MainActivity is launched and moved
 * to CREATED so the app is in the background. A second QClient, bob, then sends texts to this
 * app's account. The notification tagged with bob's hex id is read from Robolectric's shadow
 * NotificationManager. Setup runs before each test and leaves two accounts that have accepted each
 * other, bob started, and previews set to Full. The until helper polls against a 10 s deadline,
 * since delivery happens off the test thread.
 */
package im.qchat.app.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import im.qchat.app.MainActivity
import im.qchat.app.QChatApp
import im.qchat.app.testPhone
import im.qchat.app.ui.hex
import im.qchat.app.ui.settings.AppPrefs
import im.qchat.app.ui.settings.PreviewMode
import im.qchat.core.EventListener
import im.qchat.core.QEvent
import im.qchat.core.QClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Message notifications from the app's start on the core stand-in: a text from a second account
 *  while MainActivity is in the background, its tap, its "Mark as read", and no reply from the notification while the licence is expired. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()
    /**
     * nanoTime modulo 1,000,000 gives a suffix for both usernames, so each test signs up under new
     * names.
     */
    private val n = System.nanoTime() % 1_000_000
    private lateinit var me: ByteArray
    private lateinit var bob: QClient
    private lateinit var bobKey: String
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun twoAccountsThatKnowEachOther() {
        // Creates androidx startup's InitializationProvider under the app's authority, so its
        // initializers run before the core is used.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "im.qchat.app.androidx-startup")
        // With SynchronousExecutor, work enqueued through WorkManager runs on the thread that
        // enqueues it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Granted up front so that posting notifications is not refused by the runtime permission
        // check.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Full shows the sender's name and the message text; the last test switches to None before
        // its text arrives.
        AppPrefs.of(app).notifications.setPreviewMode(PreviewMode.Full)
        me = runBlocking { app.core.client.createAccount("mine$n", null, "android").accountId }
        val dir = tmp.newFolder("bob")
        bob = testPhone(dir)
        bobKey = runBlocking {
            bob.createAccount("bob$n", null, "android")
            bob.setProfile("Bob Frost", null, false)
            bob.start(object : EventListener { override fun onEvent(event: QEvent) = Unit })
            // This side accepts bob's account id before any text is sent.
            app.core.client.accept(bob.account().accountId)
            // bobKey, the hex of bob's account id, is what notification tags and
            // Foreground.openChat are compared with.
            bob.account().accountId.hex()
        }
    }

    /**
     * until fails with "timed out waiting for …" after 10 s of wall time. Each turn advances the
     * shadow main looper by 20 ms and then sleeps 20 ms of real time, so both main-thread tasks
     * and background threads make progress.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * The first active notification whose tag equals bobKey, or null when none is posted.
     */
    private fun posted(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
            .firstOrNull { it.tag == bobKey }?.notification

    /** The app started and then sent to the background; a text arrives from Bob. */
    private fun textWhileInTheBackground(text: String): Notification {
        // CREATED stops the activity, putting the app in the background; scenario is kept so a
        // later test can resume it.
        scenario = ActivityScenario.launch(MainActivity::class.java).moveToState(Lifecycle.State.CREATED)
        // The text is sent only after the licence state has loaded.
        until("the licence") { app.core.licence.license.value != null }
        runBlocking { bob.sendText(me, text) }
        until("the notification") { posted() != null }
        return posted()!!
    }

    @Test fun aTextInTheBackgroundPostsANotificationWhoseTapOpensThatChat() {
        val note = textWhileInTheBackground("are you there?")
        assertEquals("Bob Frost", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("are you there?", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The saved intent inside the content PendingIntent is launched, as a tap on the
        // notification would do.
        ActivityScenario.launch<MainActivity>(shadowOf(note.contentIntent).savedIntent)
        compose.waitForIdle()
        // Opening the chat from the notification must also remove that chat's notification.
        until("the chat on screen") { Foreground.openChat == bobKey }
        until("the notification cleared") { posted() == null }
    }

    @Test fun aMessageNotificationOffersNoReplyWhileTheLicenceIsExpired() {
        val note = textWhileInTheBackground("lunch?")
        // "Mark as read" must be the only action, with no reply while the licence is expired.
        assertEquals(listOf("Mark as read"), note.actions.map { it.title.toString() })
    }

    @Test fun markAsReadFromTheNotificationClearsTheChatsUnreadCount() {
        textWhileInTheBackground("one")
        runBlocking { bob.sendText(me, "two") }
        // Both texts must be lines of the one notification before its action is used.
        until("two lines") { lines().size == 2 }
        // The action's PendingIntent is sent directly; single fails unless exactly one such action
        // exists.
        posted()!!.actions.single { it.title == "Mark as read" }.actionIntent.send()
        until("the notification cleared") { posted() == null }
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Bob Frost").fetchSemanticsNodes().isNotEmpty() }
        // With the chat marked read, no "2" unread badge may remain.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("2").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * The lines of the notification's MessagingStyle; the list is empty when nothing is posted or
     * there is no such style.
     */
    private fun lines() = posted()?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it) }?.messages.orEmpty()

    @Test fun fiveTextsInARowShowInOrderInOneNotification() {
        textWhileInTheBackground("one")
        runBlocking { listOf("two", "three", "four", "five").forEach { bob.sendText(me, it) } }
        until("five lines") { lines().size == 5 }
        runBlocking { app.core.awaitNotifications(3000) }
        assertEquals(listOf("one", "two", "three", "four", "five"), lines().map { it.text.toString() })
    }

    @Test fun withoutNamesTheNotificationShowsTheAppsTitleNotYou() {
        // Set after setup's Full and before the text arrives. The notification must then show the
        // app's name and generic text instead of Bob's name and words.
        AppPrefs.of(app).notifications.setPreviewMode(PreviewMode.None)
        val note = textWhileInTheBackground("secret")
        assertEquals("Q Chat", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("New message", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
