/*
 * Tests the contact profile reached through Contacts, with bob as an accepted contact whose client
 * is started so it can receive what this app sends. Each test opens the profile with openProfile,
 * acts on it, and then waits on stored state in this core's client, bob's client or AppPrefs.
 * System pickers are answered by pickerAnswers, which hands a result to the activity's last
 * request through Robolectric's shadow activity. The fixed screen qualifiers give the Compose
 * layout a known size and density.
 */
package im.qchat.app.ui.chats

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import im.qchat.app.MainActivity
import im.qchat.app.QChatApp
import im.qchat.app.testPhone
import im.qchat.app.ui.hex
import im.qchat.app.ui.settings.AppPrefs
import im.qchat.app.ui.settings.AppearancePrefs
import im.qchat.core.EventListener
import im.qchat.core.MessageKind
import im.qchat.core.OutgoingFile
import im.qchat.core.QClient
import im.qchat.core.QEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/** The contact profile's actions and the safety-number screen from the app's start, with another account
 *  on the stand-in's server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class ContactJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()
    /**
     * Read through app.core on each access.
     */
    private val client get() = app.core.client
    private val n = System.nanoTime() % 1_000_000
    private lateinit var me: ByteArray
    private lateinit var bob: QClient
    /**
     * Read from bob's client on each access, so it is usable only after signUp has created bob's
     * account.
     */
    private val peer get() = bob.account().accountId

    @Before fun signUp() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "im.qchat.app.androidx-startup")
        me = runBlocking { client.createAccount("prof_$n", null, "android").accountId }
        val dir = tmp.newFolder("bob")
        bob = testPhone(dir)
        // accept needs peer, so bob's account is created first inside the same block.
        runBlocking { bob.createAccount("bob$n", null, "android"); client.accept(peer) }
        bob.start(object : EventListener { override fun onEvent(event: QEvent) = Unit })
    }

    /**
     * substring = true lets longer texts match too, such as the sentence confirming verification.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Wraps Compose's waitUntil with a 10 s limit.
     */
    private fun waitUntil(cond: () -> Boolean) = compose.waitUntil(10_000) { cond() }

    /** The app's start, then Contacts › bob's profile. */
    private fun openProfile(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        compose.onNodeWithText("Contacts").performClick()
        waitFor("bob$n")
        compose.onNodeWithText("bob$n").performClick()
        // "Block @bob…" shows that the profile itself, not just the list, is on screen.
        waitFor("Block @bob$n")
        return scenario
    }

    /** Answers the activity's last request for a result (a system picker) with [data]. */
    private fun pickerAnswers(scenario: ActivityScenario<MainActivity>, data: Intent) = scenario.onActivity {
        // Takes the last activity started for a result and answers it with RESULT_OK and data, as
        // a picker returning would.
        val asked = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, data)
    }

    @Test fun theDisappearingTimerIsSetForBothSides() {
        openProfile()
        compose.onNodeWithText("1d").performScrollTo().performClick()
        // 86_400u seconds is 24 × 3,600, one day, the value the 1d choice must store.
        waitUntil { runBlocking { client.contact(peer) }?.expireTimer == 86_400u }
        // The other side gets the timer change and its line.
        waitUntil { runBlocking { bob.contact(me) }?.expireTimer == 86_400u }
        // Bob's last 10 messages must include a TIMER_CHANGED line.
        waitUntil { runBlocking { bob.messages(me, 10u) }.any { it.kind == MessageKind.TIMER_CHANGED } }
    }

    @Test fun theProfileMutesTheChatAndShowsItsSharedMedia() {
        // An 8 × 8 RGB PNG written with ImageIO serves as the photo attachment.
        val photo = tmp.newFile("hill.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        runBlocking { bob.sendFiles(me, listOf(OutgoingFile(photo.path, "image/png", "hill.png")), null, null, false) }
        openProfile()
        // Bob's photo, once downloaded, as a tap on it in the chat would.
        runBlocking { client.downloadAttachment(client.messages(peer, 10u).single().attachments.single().id) }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("hill.png").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Mute") and hasClickAction()).performClick()
        compose.onNodeWithText("Always").performClick()
        // A null mutedUntil counts as 0; the test passes once the mute time lies after now in
        // epoch milliseconds.
        waitUntil { (runBlocking { client.contact(peer) }?.mutedUntil ?: 0uL) > System.currentTimeMillis().toULong() }
        waitFor("Unmute")
    }

    @Test fun theChatKeepsItsOwnPhotoWallpaper() {
        val scenario = openProfile()
        // Per-chat wallpapers, keyed by the peer's hex id.
        val wallpapers = AppPrefs.of(app).appearance.chatWallpapers
        compose.onNodeWithText("Chat wallpaper").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Use default wallpaper").performClick()
        // Turning off the default gives this chat its own entry, of kind "theme" until a photo is
        // chosen.
        waitUntil { wallpapers.value[peer.hex()]?.kind == "theme" }
        val photo = tmp.newFile("sea.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        compose.onNodeWithText("Choose photo").performClick()
        pickerAnswers(scenario, Intent().setData(Uri.fromFile(photo)))
        // The picked photo becomes the chat's wallpaper, stored as a non-empty file under the
        // chat's key. The app-wide wallpaper stays "theme".
        waitUntil { wallpapers.value[peer.hex()]?.kind == "photo" }
        assertTrue(AppearancePrefs.wallpaperFile(app, peer.hex()).length() > 0)
        assertEquals("theme", AppPrefs.of(app).appearance.wallpaper.value.kind)
    }

    @Test fun theChatKeepsItsOwnNotificationTone() {
        val scenario = openProfile()
        compose.onNodeWithText("Custom notifications").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Use custom notifications").performClick()
        compose.onNodeWithText("Notification tone").performClick()
        // Only the string form of this URI is compared afterward.
        val tone = Uri.parse("content://media/internal/audio/media/7")
        pickerAnswers(scenario, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone))
        // The per-chat notification prefs must hold the picked tone as a string.
        waitUntil { AppPrefs.of(app).notifications.chat(peer.hex())?.tone == tone.toString() }
    }

    @Test fun theSafetyNumberShowsAndIsMarkedVerified() {
        openProfile()
        // The safety number's groups, joined with single spaces, are the text the screen must
        // show.
        val digits = runBlocking { client.safetyNumber(peer) }.groups
        // The security card's one row opens the safety number.
        compose.onNodeWithText("纵觉").performScrollTo().performClick()
        waitFor(digits.joinToString(" "))
        compose.onNodeWithText("Mark as verified").performScrollTo().performClick()
        // The verified flag is checked first in the client's contact record and then in the
        // confirming sentence.
        waitUntil { runBlocking { client.contact(peer) }?.verified == true }
        waitFor("bob$n is marked as verified.")
        // Once the contact is verified, the button offers the reverse.
        compose.onNodeWithText("Mark as not verified").assertExists()
    }
}
