package im.qchat.app.ui.settings

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import im.qchat.app.testPhone
import im.qchat.app.ui.hex
import im.qchat.core.EventListener
import im.qchat.core.MessageStatus
import im.qchat.core.QEvent
import java.time.Duration
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import im.qchat.app.MainActivity
import im.qchat.app.QChatApp
import im.qchat.app.data.Core
import im.qchat.core.Privacy
import im.qchat.core.QClient
import java.io.File
import java.security.Permission
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Account jobs (PIN, privacy, licence, delete, signed out), each from the app's start on the core stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class AccountJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()
    private val name = "acct" + System.nanoTime() % 1_000_000_000

    private fun otherPhone(who: String): QClient {
        val dir = tmp.newFolder(who)
        return testPhone(dir)
    }

    private fun launch(): ActivityScenario<MainActivity> {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "im.qchat.app.androidx-startup")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        return scenario
    }

    private var words = emptyList<String>()

    /** Makes the account with the app's own client, starts the app and opens the Settings tab. */
    private fun startOnSettings(): ActivityScenario<MainActivity> {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        words = runBlocking { app.core.client.createAccount(name, null, "android") }.recoveryWords
        val scenario = launch()
        compose.onNodeWithText("Settings").performClick()
        compose.waitForIdle()
        return scenario
    }

    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    private fun waitFor(text: String, ms: Long = 5_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** the account is recovered on another phone (the free licence allows no second device): the app shows its signed-out blocker. */
    @Test fun recoveredOnAnotherPhoneShowsTheSignedOutBlocker() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        words = runBlocking { app.core.client.createAccount(name, null, "android") }.recoveryWords
        launch()
        compose.onNodeWithText("Settings").assertExists()
        runBlocking { otherPhone("second").recoverAccount(name, words.joinToString(" "), null, "android") }
        waitFor("This phone was signed out")
        assertTrue(app.core.signedOut.value)
        // "Start again" wipes this phone and restarts the app.
        val dbFile = File(app.noBackupFilesDir, "qchat.db").apply { writeText("old") }
        wipesAndRestarts { compose.onNodeWithText("Start again").performClick() }
        assertFalse(dbFile.exists())
    }

    /** Settings › Recovery PIN sets a new PIN: recovering the account then needs it. */
    @Test fun setsTheRecoveryPinFromSettings() {
        startOnSettings()
        tap("Recovery PIN")
        compose.onNodeWithText("Change PIN").performClick()
        repeat(2) { "135790".forEach { d -> compose.onNode(hasText(d.toString()) and hasClickAction()).performClick() }; compose.waitForIdle() }
        waitFor("Your new Recovery PIN is set")
        // Recovering the account on another phone now needs that PIN.
        val other = otherPhone("other")
        assertTrue(runBlocking { runCatching { other.recoverAccount(name, words.joinToString(" "), null, "android") } }.isFailure)
        runBlocking { other.recoverAccount(name, words.joinToString(" "), "135790", "android") }
    }

    /** the read-receipt and typing switches reach the core: a chat read afterwards sends its sender no receipt. */
    @Test fun privacyTogglesReachTheCore() {
        startOnSettings()
        val bob = otherPhone("bob")
        val bobId = runBlocking {
            bob.createAccount("bob" + System.nanoTime() % 1_000_000_000, null, "android")
            bob.setProfile("Bob Frost", null, false)
            bob.start(object : EventListener { override fun onEvent(event: QEvent) = Unit })
            app.core.client.accept(bob.account().accountId)
            bob.sendText(app.core.client.account().accountId, "read me?")
            bob.account().accountId
        }
        compose.onNodeWithContentDescription("Read receipts").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Typing indicators").performScrollTo().performClick()
        compose.waitUntil(5_000) { runBlocking { app.core.client.privacy() } == Privacy(false, false) }
        compose.onNodeWithText("Chats").performClick()
        tap("Bob Frost")
        compose.waitUntil(5_000) {
            runBlocking { app.core.client.messages(bobId, 10u) }.any { it.body == "read me?" && it.status == MessageStatus.SEEN }
        }
        assertEquals(MessageStatus.DELIVERED, runBlocking { bob.messages(app.core.client.account().accountId, 10u) }.first { it.body == "read me?" }.status)
        bob.stop()
    }

    /** A default timer chosen before and after turning read receipts off writes back the synced settings. */
    @Test fun readReceiptsStayOffAfterChoosingATimer() {
        startOnSettings()
        tap("1d")
        compose.onNodeWithContentDescription("Read receipts").performScrollTo().performClick()
        compose.waitUntil(5_000) { !runBlocking { app.core.client.privacy() }.readReceipts }
        tap("1w")
        compose.waitUntil(5_000) { runBlocking { app.core.client.syncedSettings() }.defaultExpireTimer == 604_800u }
        assertFalse(runBlocking { app.core.client.privacy() }.readReceipts)
    }

    /** the licence card shows the stand-in's licence (free tier, expired), queues no reminder and offers renewal. */
    @Test fun licenceCardShowsTheExpiredTierAndNoReminderIsQueued() {
        startOnSettings()
        waitFor("EXPIRED — RENEW")
        compose.onNodeWithText("UNPAID").assertExists()
        compose.onNodeWithText("1 / 1").assertExists()
        compose.onNodeWithText("No expiry").assertExists()
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("licence_reminder").get().isEmpty())
        // "Upgrade or extend" opens the shop for this account, offering the first paid tier.
        tap("Upgrade or extend")
        val shop = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shop.action)
        assertEquals(name, shop.data!!.getQueryParameter("username"))
        assertEquals("pro", shop.data!!.getQueryParameter("tier"))
    }

    /** typing the own username deletes the account on the server, wipes this phone and relaunches the app. */
    @Test fun deletesTheAccount() {
        startOnSettings()
        tap("Delete account")
        compose.onNodeWithText("Delete forever").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("@$name")
        val bob = otherPhone("bob")
        runBlocking { bob.createAccount("bob" + System.nanoTime() % 1_000_000_000, null, "android") }
        wipesAndRestarts { compose.onNode(hasText("Delete forever") and hasClickAction()).performClick() }
        assertNull(runBlocking { runCatching { bob.lookupUsername(name) }.getOrNull() })
        // The relaunched app's core finds no account on this phone: it starts at the welcome screen.
        assertFalse(Core(app).hasAccount)
    }

    /** Runs [tap], which ends in the app's wipe: its exit is refused here, so the test sees what came before it. */
    private fun wipesAndRestarts(tap: () -> Unit) {
        val exited = NoExit()
        System.setSecurityManager(exited)
        try {
            // A wipe run inside the tap's handler meets the refused exit there.
            try { tap() } catch (_: SecurityException) {}
            compose.waitUntil(5_000) { exited.status != null }
        } finally {
            System.setSecurityManager(null)
        }
        assertEquals(0, exited.status)
        // The app's launcher entry is started again as a fresh task.
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, restart.action)
        assertEquals(app.packageName, restart.component!!.packageName)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    /** the previews choice in Settings › Notifications decides what a message notification shows. */
    @Test fun notificationPreviewsChoiceShapesTheMessageNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scenario = startOnSettings()
        val bob = otherPhone("bob")
        val bobKey = runBlocking {
            bob.createAccount("bob" + System.nanoTime() % 1_000_000_000, null, "android")
            bob.start(object : EventListener { override fun onEvent(event: QEvent) = Unit })
            app.core.client.accept(bob.account().accountId)
            bob.account().accountId.hex()
        }
        tap("Notification previews")
        compose.onNodeWithText("Name and message").performClick()
        compose.waitForIdle()
        scenario.moveToState(Lifecycle.State.CREATED)
        runBlocking { bob.sendText(app.core.client.account().accountId, "see you at noon") }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val end = System.currentTimeMillis() + 10_000
        while (nm.activeNotifications.none { it.tag == bobKey } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        val note = nm.activeNotifications.first { it.tag == bobKey }.notification
        assertEquals("see you at noon", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        bob.stop()
    }

    private class NoExit : SecurityManager() {
        @Volatile var status: Int? = null
        override fun checkPermission(perm: Permission) {}
        override fun checkPermission(perm: Permission, context: Any?) {}
        override fun checkExit(status: Int) { this.status = status; throw SecurityException("exit") }
    }
}
