package im.qchat.app.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.VibratorManager
import android.view.WindowManager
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
import im.qchat.app.testPhone
import im.qchat.app.ui.hex
import im.qchat.app.ui.unhex
import im.qchat.core.CallSignal
import im.qchat.core.EventListener
import im.qchat.core.HangupReason
import im.qchat.core.QClient
import im.qchat.core.QEvent
import im.qchat.core.decodeCallMessage
import im.qchat.core.encodeCallHangup
import im.qchat.core.encodeCallOffer
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
 * Calls from the app's start on the core stand-in, the caller being a second account driven by the test:
 * its offers and hang-ups are the core's call signalling, as the app's CallManager sends them. The stand-in's
 * licence is never active, so every call this device would start or accept meets the app's gate.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class CallsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var bob: QClient
    private val bobEvents = LinkedBlockingQueue<QEvent>()
    private val bobId get() = bob.account()!!.accountId
    /** How the app names Bob: his username, as the core gives it for a contact without a display name. */
    private val bobName get() = bob.username()
    private val gate = "Renew your licence to make calls"

    @Before fun twoAccounts() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "im.qchat.app.androidx-startup")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val dir = tmp.newFolder("bob")
        bob = testPhone(dir)
        runBlocking {
            app.core.client.createAccount("alice_" + System.nanoTime() % 1_000_000, null, "android")
            bob.createAccount("bob_" + System.nanoTime() % 1_000_000, null, "android")
            // Bob is a contact: Alice has accepted him.
            app.core.client.accept(bob.account()!!.accountId)
        }
        bob.start(object : EventListener { override fun onEvent(event: QEvent) { bobEvents.add(event) } })
    }

    @After fun stop() { bob.stop() }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent)

    /** Runs the main looper until [done], as the app's main-thread work and the stand-in's thread interleave. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun aliceId() = app.core.client.account()!!.accountId

    /** Bob's phone rings Alice: the offer the app's CallManager would send. */
    private fun bobCalls(callId: ULong) = runBlocking { bob.sendCall(aliceId(), encodeCallOffer(callId, false, "v=0")) }

    private fun bobHears(): CallSignal? {
        while (true) {
            val e = bobEvents.poll(10, TimeUnit.SECONDS) ?: return null
            if (e is QEvent.Call) return decodeCallMessage(e.message)
        }
    }

    private fun openCallsTab() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Calls").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Calls")[0].performClick()
    }

    @Test fun anIncomingCallRingsOnScreenAndInItsNotificationAndDeclineEndsIt() {
        val scenario = launch()
        compose.waitForIdle()
        bobCalls(7u)
        // On screen: the ring screen opens over home.
        waitForText("Voice call · end-to-end encrypted")
        compose.onNodeWithContentDescription("Answer").assertExists()
        // Leaving the app turns the ring into its notification, with the ringer's service.
        scenario.moveToState(Lifecycle.State.CREATED)
        until { nm.getNotification(CallNotifications.ID_INCOMING) != null }
        val ring = nm.getNotification(CallNotifications.ID_INCOMING)
        assertEquals(bobName, ring.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == RingService::class.java.name })

        scenario.moveToState(Lifecycle.State.RESUMED)
        // Answering meets the licence gate first: the stand-in's licence is never active, so it only rings on.
        until { app.core.licence.license.value != null }
        compose.onNodeWithContentDescription("Answer").performClick()
        assertEquals("Renew your licence to make calls", ShadowToast.getTextOfLatestToast())
        assertEquals(CallPhase.Incoming, app.core.calls.state.value?.phase)
        compose.onNodeWithContentDescription("Decline").performClick()
        waitForText("Declined")
        assertNull(nm.getNotification(CallNotifications.ID_INCOMING))
        assertTrue(generateSequence { shadowOf(app).nextStoppedService }.any { it.component?.className == RingService::class.java.name })
        val heard = bobHears() as CallSignal.Hangup
        assertEquals(7uL to HangupReason.DECLINED, heard.callId to heard.reason)

        // The end screen goes, home comes back, and the Calls tab has the call as the app records a decline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        openCallsTab()
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("Incoming voice call · Declined", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun aRingingVideoCallKeepsTheScreenOnAndItsEndLetsItSleep() {
        val scenario = launch()
        compose.waitForIdle()
        runBlocking { bob.sendCall(aliceId(), encodeCallOffer(15u, true, "v=0")) }
        waitForText("Video call · end-to-end encrypted")
        val keepOn = { var on = false; scenario.onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }; on }
        until { keepOn() }
        // Bob hangs up: the ended call counts as none while its end screen still shows.
        runBlocking { bob.sendCall(aliceId(), encodeCallHangup(15u, HangupReason.NORMAL)) }
        until { app.core.calls.state.value?.phase == CallPhase.Ended && !keepOn() }
    }

    @Test fun aCallerHangingUpWhileItRingsIsAMissedCallWithItsNotificationAndInTheCallsTab() {
        val scenario = launch()
        compose.waitForIdle()
        scenario.moveToState(Lifecycle.State.CREATED)
        bobCalls(8u)
        until { nm.getNotification(CallNotifications.ID_INCOMING) != null }
        runBlocking { bob.sendCall(aliceId(), encodeCallHangup(8u, HangupReason.NORMAL)) }
        until { nm.getNotification(bobId.hex(), 22) != null }
        assertNull(nm.getNotification(CallNotifications.ID_INCOMING))
        assertEquals("Missed voice call", nm.getNotification(bobId.hex(), 22).extras.getString(Notification.EXTRA_TEXT))

        scenario.moveToState(Lifecycle.State.RESUMED)
        openCallsTab()
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("$bobName, Missed voice call", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun startingACallFromAChatShowsTheLicenceToast() {
        launch(Intent(app, MainActivity::class.java).putExtra("im.qchat.app.PEER", bobId.hex()))
        // The licence is read at the app's start; the stand-in's has no active licence.
        until { app.core.licence.license.value != null }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Voice call").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Voice call").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Renew your licence to make calls", ShadowToast.getTextOfLatestToast())
        assertNull(app.core.calls.state.value)
    }

    @Test fun tappingAGroupCallNotificationOpensItsRoute() {
        val group = bookClub()
        val scenario = launch()
        val ring = groupRingInTheBackground(scenario, group)
        scenario.close()

        // The tap opens the app on the group call's ring screen.
        val tap = shadowOf(ring.contentIntent).savedIntent
        assertEquals("gcall/incoming", tap.getStringExtra("im.qchat.app.CALL"))
        val opened = launch(tap)
        waitForText("@$bobName is calling · Book club")
        assertNotNull(app.core.groupCalls.state.value)
        opened.close()

        // Its Join button opens the same route to accept at once, which meets the licence gate.
        val join = ring.actions.map { shadowOf(it.actionIntent).savedIntent }.single { it.getStringExtra("im.qchat.app.CALL") == "gcall/incoming?accept=1" }
        until { app.core.licence.license.value != null }
        launch(join)
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Renew your licence to make calls", ShadowToast.getTextOfLatestToast())
        assertEquals(GroupPhase.Ringing, app.core.groupCalls.state.value?.phase)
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

    /** A group of this account and Bob, made as the app's new-group screen makes it. */
    private fun bookClub() = runBlocking { app.core.groups.createGroup("Book club", "", null, GroupSettings(), listOf(bobId.hex())).id }

    /** Bob rings [group] while the app is in the background: the ring notification. */
    private fun groupRingInTheBackground(scenario: ActivityScenario<MainActivity>, group: String): Notification {
        compose.waitForIdle()
        scenario.moveToState(Lifecycle.State.CREATED)
        runBlocking { bob.startGroupCall(group.unhex(), false, true) }
        until { nm.getNotification(GroupCallNotifications.ID_INCOMING) != null }
        return nm.getNotification(GroupCallNotifications.ID_INCOMING)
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

    @Test fun aCallServiceStartedOnceItsCallIsOverPromotesItselfBeforeItStops() {
        // Nothing rings or runs, as when the call was answered or ended before the start arrived.
        listOf(RingService::class.java, CallService::class.java, GroupCallService::class.java).forEach { type ->
            val service = shadowOf(Robolectric.buildService(type).create().startCommand(0, 1).get())
            assertNotNull(type.simpleName, service.lastForegroundNotification)
            assertTrue(type.simpleName, service.isStoppedBySelf)
        }
    }

    @Test fun theGroupRingNotificationsDeclineStopsTheRing() {
        val group = bookClub()
        val scenario = launch()
        val ring = groupRingInTheBackground(scenario, group)

        ring.actions.single { it.title.toString() == "Decline" }.actionIntent.send()
        until { nm.getNotification(GroupCallNotifications.ID_INCOMING) == null }
        assertEquals(false, app.core.groupCalls.state.value?.phase == GroupPhase.Ringing)
        // Declining only stops the ring here: Bob's call runs on without Alice.
        assertEquals(1u, runBlocking { app.core.client.groupCalls() }.single().participants)
    }

    @Test fun aGroupRingNobodyAnswersStopsRingingAtItsTimeout() {
        val group = bookClub()
        val scenario = launch()
        groupRingInTheBackground(scenario, group)
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
        assertTrue(vibrator.isVibrating)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RingTimeouts.forPlatform().incomingMs))
        assertFalse(vibrator.isVibrating)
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

    @Test fun aCallMissedWhileTheChatIsOpenShowsItsRowThere() {
        val scenario = launch(Intent(app, MainActivity::class.java).putExtra("im.qchat.app.PEER", bobId.hex()))
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Voice call").fetchSemanticsNodes().isNotEmpty() }
        missedCallFromBob(scenario, 14u)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("Missed voice call at ", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun startingAGroupCallFromTheGroupChatMeetsTheLicenceGate() {
        val group = bookClub()
        launch(Intent(app, MainActivity::class.java).putExtra("im.qchat.app.PEER", group))
        until { app.core.licence.license.value != null }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Voice call").fetchSemanticsNodes().isNotEmpty() }
        // No call runs in the group: the start sheet opens, and both its ways of starting meet the gate.
        for (start in listOf("Ring everyone", "Start quietly")) {
            ShadowToast.reset()
            compose.onNodeWithContentDescription("Voice call").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("START GROUP CALL").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Everyone's phone rings, like a call.").assertExists()
            compose.onNodeWithText(start).performClick()
            assertEquals(gate, waitForGate())
        }
        assertNull(app.core.groupCalls.state.value)
        assertEquals(emptyList<Any>(), runBlocking { app.core.client.groupCalls() })
    }

    @Test fun joiningAGroupCallRunningInTheGroupChatMeetsTheLicenceGateAndItsBannerGoesWhenItEnds() {
        val group = bookClub()
        val call = runBlocking { bob.startGroupCall(group.unhex(), false, false) }
        launch(Intent(app, MainActivity::class.java).putExtra("im.qchat.app.PEER", group))
        until { app.core.licence.license.value != null }
        // The running call shows in the chat's history, and the call button joins it rather than start one.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Missed group call").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Voice call").performClick()
        assertEquals(gate, waitForGate())
        assertEquals(0, compose.onAllNodesWithText("START GROUP CALL").fetchSemanticsNodes().size)
        // The banner over the chat joins it too.
        val shown = ShadowToast.shownToastCount()
        compose.onNodeWithText("Call in progress \u00b7 1 \u00b7 Join").performClick()
        compose.waitUntil(10_000) { ShadowToast.shownToastCount() > shown }
        assertEquals(gate, ShadowToast.getTextOfLatestToast())
        assertNull(app.core.groupCalls.state.value)
        assertEquals(1u, runBlocking { app.core.client.groupCalls() }.single().participants)
        // Bob leaves, which ends the call: the banner goes.
        runBlocking { bob.leaveGroupCall(call) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Call in progress", substring = true).fetchSemanticsNodes().isEmpty() }
    }
}
