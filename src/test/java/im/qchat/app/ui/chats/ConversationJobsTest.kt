/*
 * Tests actions inside one conversation. open() launches MainActivity with an intent extra
 * carrying the peer's hex id and waits until Foreground.openChat reports that chat. other()
 * creates, names and starts each peer's client. Because the licence is never active, several tests
 * first Accept the request and wait for the renew bar, then check which actions remain. Outcomes
 * are read back from this core's client, the peer's client, the toast shadow or the screen.
 * tapPhoto finds photo bubbles by size and click action.
 */
package im.qchat.app.ui.chats

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import im.qchat.app.MainActivity
import im.qchat.app.QChatApp
import im.qchat.app.notify.Foreground
import im.qchat.app.testPhone
import im.qchat.app.ui.hex
import im.qchat.core.AttachmentState
import im.qchat.core.EventListener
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/** The conversation screen's message and chat actions from the app's start, with another account on the
 *  stand-in's server. The licence is never active, so only what the read-only app still offers runs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class ConversationJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()
    private val client get() = app.core.client
    /**
     * nanoTime modulo 1,000,000 gives a suffix shared by this test's usernames.
     */
    private val n = System.nanoTime() % 1_000_000
    private lateinit var me: ByteArray

    @Before fun signUp() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "im.qchat.app.androidx-startup")
        me = runBlocking { client.createAccount("jobs_$n", null, "android").accountId }
    }

    /**
     * name becomes the username prefix and shown the display name; the client is started with a
     * listener that ignores every event.
     */
    private fun other(name: String, shown: String): QClient {
        val dir = tmp.newFolder(name)
        val c = testPhone(dir)
        runBlocking { c.createAccount("${name}_$n", null, "android"); c.setProfile(shown, null, false) }
        c.start(object : EventListener { override fun onEvent(event: QEvent) = Unit })
        return c
    }

    private fun open(peer: QClient) {
        val key = peer.account().accountId.hex()
        // The extra opens the chat directly, and the test waits until Foreground.openChat reports
        // it.
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("im.qchat.app.PEER", key))
        compose.waitForIdle()
        waitUntil { Foreground.openChat == key }
    }

    /**
     * Waits up to 10 s for a node containing text.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun waitUntil(cond: () -> Boolean) = compose.waitUntil(10_000) { cond() }

    /** Long-press on a message, then the "+" for the full focus menu, then [action]. */
    private fun focusAction(text: String, action: String) {
        // A long press opens a short menu, and More actions expands it. The action is then matched
        // by exact text plus a click action, and waitForIdle lets its result settle.
        compose.onNodeWithText(text).performTouchInput { longClick() }
        compose.onNodeWithContentDescription("More actions").performClick()
        compose.onNode(hasText(action) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    /**
     * Opens the conversation's overflow menu, described as "More", and taps the row with exactly
     * that text.
     */
    private fun chatMenu(row: String) {
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNode(hasText(row) and hasClickAction()).performClick()
    }

    @Test fun forwardIsNotOfferedWhileReadOnly() {
        val bob = other("bob", "Bob Frost")
        val photo = tmp.newFile("beach.png").also { ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "png", it) }
        // "the beach" is the caption, shown as the message's text.
        runBlocking { bob.sendFiles(me, listOf(OutgoingFile(photo.path, "image/png", "beach.png")), "the beach", null, false) }
        open(bob)
        waitFor("the beach")
        // Accepting the request brings up the read-only bar, "Renew to send messages".
        compose.onNodeWithText("Accept").performClick()
        waitFor("Renew to send messages")
        // Like Reply, neither the message's menu nor the photo viewer offers it.
        compose.onNodeWithText("the beach").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("More actions").performClick()
        compose.onNode(hasText("Forward") and hasClickAction()).assertDoesNotExist()
        // A menu action, Copy, is taken before the photo is tapped.
        compose.onNode(hasText("Copy") and hasClickAction()).performClick()
        tapPhoto()
        // The viewer counts as open once its Save action shows.
        waitFor("Save")
        compose.onNodeWithText("Forward").assertDoesNotExist()
    }

    @Test fun reactionChipsTakeNoTapWhileReadOnly() {
        val bob = other("bob", "Bob Frost")
        // sendText returns the message, whose id bob then reacts to with 👍.
        runBlocking { bob.react(bob.sendText(me, "summit at last").id, "👍") }
        open(bob)
        waitFor("summit at last")
        compose.onNodeWithText("Accept").performClick()
        waitFor("Renew to send messages")
        // The reaction chip is described by its emoji and count.
        compose.onNodeWithContentDescription("👍 1").assertHasNoClickAction()
    }

    @Test fun anIncomingMessageIsDeletedForMeOnly() {
        val bob = other("bob", "Bob Frost")
        runBlocking { bob.sendText(me, "keep or drop") }
        open(bob)
        waitFor("keep or drop")
        compose.onNodeWithText("Accept").performClick()
        focusAction("keep or drop", "Delete")
        // Someone else's message can only go from this phone.
        compose.onNodeWithText("Delete for everyone").assertDoesNotExist()
        // Only the local copy goes: the text leaves this screen, but bob's message remains and is
        // not marked deleted.
        compose.onNodeWithText("Delete for me").performClick()
        waitUntil { compose.onAllNodesWithText("keep or drop").fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { bob.messages(me, 10u) }.any { it.body == "keep or drop" && !it.deleted })
    }

    @Test fun aMessageRequestIsBlocked() {
        val bob = other("bob", "Bob Frost")
        runBlocking { bob.sendText(me, "buy cheap watches") }
        open(bob)
        waitFor("buy cheap watches")
        // At this point the request bar holds the only clickable "Block"; the sheet that follows
        // adds a second one.
        compose.onNode(hasText("Block") and hasClickAction()).performClick()
        // The sheet's own Block button, under the request bar's.
        compose.onAllNodes(hasText("Block") and hasClickAction()).onLast().performClick()
        waitUntil { runBlocking { client.blockedContacts() }.any { it.peer.contentEquals(bob.account().accountId) } }
        // The blocked bar replaces the request bar.
        waitFor("You blocked")
        // A blocked chat no longer offers Accept.
        compose.onNodeWithText("Accept").assertDoesNotExist()
    }

    @Test fun aMessageRequestIsDeletedAndTheChatLeft() {
        val bob = other("bob", "Bob Frost")
        runBlocking { bob.sendText(me, "buy cheap watches") }
        open(bob)
        waitFor("buy cheap watches")
        // Delete on the request bar must empty the chat and close it.
        compose.onNode(hasText("Delete") and hasClickAction()).performClick()
        waitUntil { runBlocking { client.messages(bob.account().accountId, 10u) }.isEmpty() }
        waitUntil { Foreground.openChat == null }
    }

    @Test fun aChatIsMutedFromItsMenuAndThenDeleted() {
        val bob = other("bob", "Bob Frost")
        runBlocking { bob.sendText(me, "later") }
        open(bob)
        waitFor("later")
        chatMenu("Mute notifications")
        compose.onNodeWithText("8 hours").performClick()
        // mutedUntil as a Long must lie after now in milliseconds; null counts as 0.
        waitUntil { (runBlocking { client.contact(bob.account().accountId) }?.mutedUntil ?: 0uL).toLong() > System.currentTimeMillis() }
        chatMenu("Delete chat")
        // Deleting from the menu likewise empties the chat and closes it.
        waitUntil { runBlocking { client.messages(bob.account().accountId, 10u) }.isEmpty() }
        waitUntil { Foreground.openChat == null }
    }

    @Test fun aUserIsReportedAndBlockedFromTheChatMenu() {
        val bob = other("bob", "Bob Frost")
        runBlocking { bob.sendText(me, "rude words") }
        open(bob)
        waitFor("rude words")
        compose.onNodeWithText("Accept").performClick()
        chatMenu("Report")
        compose.onNodeWithText("Harassment or bullying").performClick()
        // The scroll brings Send report on screen before it is tapped.
        compose.onNodeWithText("Send report").performScrollTo().performClick()
        // The report's exact toast text is expected, and then bob must also be blocked.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Thanks, we'll review it" }
        waitUntil { runBlocking { client.blockedContacts() }.any { it.peer.contentEquals(bob.account().accountId) } }
    }

    @Test fun twoPhotosOpenInTheViewerWhichSwipesFromOneToTheOtherAndDownloadsEach() {
        val bob = other("bob", "Bob Frost")
        // Two 16 × 12 PNGs, beach.png and dunes.png, sent together in one message captioned "the
        // beach".
        val photos = listOf("beach", "dunes").map { tmp.newFile("$it.png").also { f -> ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "png", f) } }
        runBlocking { bob.sendFiles(me, photos.map { OutgoingFile(it.path, "image/png", it.name) }, "the beach", null, false) }
        open(bob)
        waitFor("the beach")
        // The attachment states of the chat's single message, in order.
        fun states() = runBlocking { client.messages(bob.account().accountId, 10u) }.single().attachments.map { it.state }
        // Neither photo is downloaded before the viewer opens.
        assertEquals(listOf(AttachmentState.REMOTE, AttachmentState.REMOTE), states())
        tapPhoto()
        // Matches the beach photo only inside a dialog, so the bubble in the chat does not match.
        val shown = hasContentDescription("beach.png") and hasAnyAncestor(isDialog())
        waitUntil { compose.onAllNodes(shown).fetchSemanticsNodes().isNotEmpty() }
        waitFor("1 / 2")
        // Swiping left moves from "1 / 2" to the second photo, "2 / 2".
        compose.onNode(shown).performTouchInput { swipeLeft() }
        waitFor("2 / 2")
        // Both states become LOCAL, so the viewer downloaded each photo it showed.
        waitUntil { states() == listOf(AttachmentState.LOCAL, AttachmentState.LOCAL) }
    }

    /** The photo bubble's placeholder (200 × 140 dp), the tap target while the photo is still on the server. */
    private fun tapPhoto() {
        // density converts dp to px: at xhdpi, density 2.0, 200 × 140 dp is 400 × 280 px. Nodes
        // that are clickable and exactly that size match, and onFirst takes the first photo.
        val px = app.resources.displayMetrics.density
        compose.onAllNodes(SemanticsMatcher("photo placeholder") {
            it.config.contains(SemanticsActions.OnClick) && it.size.width == (200 * px).toInt() && it.size.height == (140 * px).toInt()
        }).onFirst().performClick()
    }

    @Test fun aVoiceNoteIsDownloadedAndPlayedAndMarkedPlayed() {
        val bob = other("bob", "Bob Frost")
        val note = tmp.newFile("voice.m4a").also { it.writeBytes(ByteArray(64)) }
        runBlocking { bob.sendFiles(me, listOf(OutgoingFile(note.path, "audio/mp4", "voice.m4a", true, 4000u)), null, null, false) }
        open(bob)
        waitUntil { compose.onAllNodesWithContentDescription("Download voice message").fetchSemanticsNodes().isNotEmpty() }
        // Before playback, the note carries the "Not played yet" marker.
        compose.onNodeWithContentDescription("Not played yet").assertExists()
        compose.onNodeWithContentDescription("Download voice message").performClick()
        waitUntil { compose.onAllNodesWithContentDescription("Play voice message").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Play voice message").performClick()
        // Playing must set playedAt in the client's record, after which the marker leaves the
        // screen.
        waitUntil { runBlocking { client.messages(bob.account().accountId, 10u) }.single().attachments.single().playedAt != null }
        waitUntil { compose.onAllNodesWithContentDescription("Not played yet").fetchSemanticsNodes().isEmpty() }
    }
}
