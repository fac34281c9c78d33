package im.qchat.app.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import im.qchat.app.MainActivity
import im.qchat.app.QChatApp
import im.qchat.app.data.groups.GroupSettings
import im.qchat.app.ui.hex
import im.qchat.app.ui.unhex
import im.qchat.core.CallSignal
import im.qchat.core.ClientConfig
import im.qchat.core.EventListener
import im.qchat.core.HangupReason
import im.qchat.core.QClient
import im.qchat.core.QEvent
import im.qchat.core.decodeCallMessage
import im.qchat.core.encodeCallHangup
import im.qchat.core.encodeCallOffer
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * More call jobs from the app's start on the core stand-in, the other side being a second account driven by the
 * test: calling back from a missed call, declining from the ring notification, the call history, and group calls
 * started or joined from a group chat. The stand-in's licence is never active, so every call meets the app's gate.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class MoreCallsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var bob: QClient
    private val bobEvents = LinkedBlockingQueue<QEvent>()
    private val bobId get() = bob.account()!!.accountId
    private val bobName get() = bob.username()
    private val gate = "Renew your licence to make calls"

    @Before fun twoAccounts() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "im.qchat.app.androidx-startup")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val dir = tmp.newFolder("bob")
        bob = QClient(ClientConfig(File(dir, "core.db").path, ByteArray(32), dir.path, "https://chat.example", null, ByteArray(32), ByteArray(0)))
        runBlocking {
            app.core.client.createAccount("alice_" + System.nanoTime() % 1_000_000, null, "android")
            bob.createAccount("bob_" + System.nanoTime() % 1_000_000, null, "android")
            app.core.client.sendText(bob.account()!!.accountId, "hi", null)
        }
        bob.start(object : EventListener { override fun onEvent(event: QEvent) { bobEvents.add(event) } })
    }

    @After fun stop() { bob.stop() }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent)

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun aliceId() = app.core.client.account()!!.accountId

    private fun bobCalls(callId: ULong) = runBlocking { bob.sendCall(aliceId(), encodeCallOffer(callId, false, "v=0")) }

    private fun bobHears(): CallSignal? {
        while (true) {
            val e = bobEvents.poll(10, TimeUnit.SECONDS) ?: return null
            if (e is QEvent.Call) return decodeCallMessage(e.message)
        }
    }

    /** Bob rings while the app is in the background and hangs up: a missed call with its notification. */
    private fun missedCallFromBob(scenario: ActivityScenario<MainActivity>, callId: ULong): Notification {
        scenario.moveToState(Lifecycle.State.CREATED)
        bobCalls(callId)
        until { nm.getNotification(CallNotifications.ID_INCOMING) != null }
        runBlocking { bob.sendCall(aliceId(), encodeCallHangup(callId, HangupReason.NORMAL)) }
        until { nm.getNotification(bobId.hex(), 22) != null }
        // The ended call leaves the app's state once its end screen has had its time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return nm.getNotification(bobId.hex(), 22)
    }

    private fun waitForGate(): String? {
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun callingBackFromAMissedCallNotificationMeetsTheLicenceGate() {
        val scenario = launch()
        compose.waitForIdle()
        val missed = missedCallFromBob(scenario, 11u)
        scenario.close()
        val back = shadowOf(missed.actions.single { it.title == "Call back" }.actionIntent).savedIntent
        until { app.core.licence.license.value != null }

        launch(back)
        assertEquals(gate, waitForGate())
        // The tap took its route: the missed-call notification is cleared, and no call was placed.
        assertNull(nm.getNotification(bobId.hex(), 22))
        assertNull(app.core.calls.state.value)
    }

    @Test fun aCallBackRouteWithoutTheNotificationsTokenIsDropped() {
        val scenario = launch()
        compose.waitForIdle()
        val missed = missedCallFromBob(scenario, 14u)
        scenario.close()
        val forged = Intent(shadowOf(missed.actions.single { it.title == "Call back" }.actionIntent).savedIntent)
            .putExtra("im.qchat.app.TOKEN", "not-the-token")
        until { app.core.licence.license.value != null }

        launch(forged)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Calls").fetchSemanticsNodes().isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitForIdle()
        // Home stays: no call route, so no licence gate, and the missed call's notification stays.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals("Missed voice call", nm.getNotification(bobId.hex(), 22).extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun theRingNotificationsDeclineEndsTheCall() {
        val scenario = launch()
        compose.waitForIdle()
        scenario.moveToState(Lifecycle.State.CREATED)
        bobCalls(12u)
        until { nm.getNotification(CallNotifications.ID_INCOMING) != null }
        val ring = nm.getNotification(CallNotifications.ID_INCOMING)
        ring.actions.single { it.title.toString() == "Decline" }.actionIntent.send()
        until { nm.getNotification(CallNotifications.ID_INCOMING) == null }
        val heard = bobHears() as CallSignal.Hangup
        assertEquals(12uL to HangupReason.DECLINED, heard.callId to heard.reason)
    }

    @Test fun theGroupRingNotificationsDeclineStopsTheRing() {
        val group = runBlocking { app.core.groups.createGroup("Book club", "", null, GroupSettings(), listOf(bobId.hex())).id }
        val scenario = launch()
        compose.waitForIdle()
        scenario.moveToState(Lifecycle.State.CREATED)
        runBlocking { bob.startGroupCall(group.unhex(), false, true) }
        until { nm.getNotification(GroupCallNotifications.ID_INCOMING) != null }
        val ring = nm.getNotification(GroupCallNotifications.ID_INCOMING)

        ring.actions.single { it.title.toString() == "Decline" }.actionIntent.send()
        until { nm.getNotification(GroupCallNotifications.ID_INCOMING) == null }
        assertEquals(false, app.core.groupCalls.state.value?.phase == GroupPhase.Ringing)
        // Declining only stops the ring here: Bob's call runs on without Alice.
        assertEquals(1u, runBlocking { app.core.client.groupCalls() }.single().participants)
    }

    @Test fun theCallHistoryShowsTheMissedCallInTheCallsTabAndTheChatAndBothCallBack() {
        val scenario = launch()
        compose.waitForIdle()
        missedCallFromBob(scenario, 13u)
        scenario.moveToState(Lifecycle.State.RESUMED)
        until { app.core.licence.license.value != null && app.core.calls.state.value == null }

        // The Calls tab's entry: who, what and when; a tap calls back with the same kind of call.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Calls").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Calls")[0].performClick()
        val entry = "$bobName, Missed voice call, "
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(entry, substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(entry, substring = true).performClick()
        assertEquals(gate, waitForGate())
        scenario.close()

        // The chat with Bob has the call-log row, and its tap calls back too.
        ShadowToast.reset()
        launch(Intent(app, MainActivity::class.java).putExtra("im.qchat.app.PEER", bobId.hex()))
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("Missed voice call at ", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Missed voice call at ", substring = true).performClick()
        assertEquals(gate, waitForGate())
        assertNull(app.core.calls.state.value)
    }

    @Test fun startingAGroupCallFromTheGroupChatMeetsTheLicenceGate() {
        val group = runBlocking { app.core.groups.createGroup("Book club", "", null, GroupSettings(), listOf(bobId.hex())).id }
        launch(Intent(app, MainActivity::class.java).putExtra("im.qchat.app.PEER", group))
        until { app.core.licence.license.value != null }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Voice call").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Voice call").performClick()
        // No call runs in the group: the start sheet opens.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("START A GROUP CALL").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Voice call").performClick()
        assertEquals(gate, waitForGate())
        assertNull(app.core.groupCalls.state.value)
        assertEquals(emptyList<Any>(), runBlocking { app.core.client.groupCalls() })
    }

    @Test fun joiningAGroupCallRunningInTheGroupChatMeetsTheLicenceGate() {
        val group = runBlocking { app.core.groups.createGroup("Book club", "", null, GroupSettings(), listOf(bobId.hex())).id }
        runBlocking { bob.startGroupCall(group.unhex(), false, false) }
        launch(Intent(app, MainActivity::class.java).putExtra("im.qchat.app.PEER", group))
        until { app.core.licence.license.value != null }
        // The running call shows in the chat's history, and the call button joins it rather than start one.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Missed group call").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Voice call").performClick()
        assertEquals(gate, waitForGate())
        assertEquals(0, compose.onAllNodesWithText("START A GROUP CALL").fetchSemanticsNodes().size)
        // The banner over the chat joins it too.
        val shown = ShadowToast.shownToastCount()
        compose.onNodeWithText("Call in progress \u00b7 1 \u00b7 Join").performClick()
        compose.waitUntil(10_000) { ShadowToast.shownToastCount() > shown }
        assertEquals(gate, ShadowToast.getTextOfLatestToast())
        assertNull(app.core.groupCalls.state.value)
        assertEquals(1u, runBlocking { app.core.client.groupCalls() }.single().participants)
    }
}
