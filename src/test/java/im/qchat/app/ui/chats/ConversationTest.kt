/*
 * Robolectric UI tests that sign the app's own core up as a fresh account, let a second client
 * write to it, and then open the chat screen to check what it shows. Each test sets up the peer's
 * side first: texts, replies, reactions, edits, group messages or a view-once photo. It then
 * launches MainActivity through `open`, the way a notification tap would. Delivery is
 * asynchronous, so tests poll the Compose tree with `waitForText` instead of asserting at once.
 * `top` turns matching nodes into vertical positions so that message order can be compared. `n`
 * and `me` are set per test instance and shared by every helper.
 */
package im.qchat.app.ui.chats

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import im.qchat.app.MainActivity
import im.qchat.app.QChatApp
import im.qchat.app.testPhone
import im.qchat.app.ui.hex
import im.qchat.core.ConversationId
import im.qchat.core.GroupAccess
import im.qchat.core.GroupSettings
import im.qchat.core.NewGroup
import im.qchat.core.OutgoingFile
import im.qchat.core.QClient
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
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/** The conversation screen from the app's start, with other accounts on the stand-in's server writing to this one. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class ConversationTest {
    /**
     * No content is set on this rule; it finds the Compose hierarchy of whatever activity
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()
    /**
     * A suffix from 0 to 999999, added to every username made here, so runs against the same
     * server pick new names unless two suffixes happen to coincide.
     */
    private val n = System.nanoTime() % 1_000_000
    private lateinit var me: ByteArray

    @Before fun signUp() {
        // Runs the androidx-startup initializers under the app's authority; this must come before
        // `app.core` is used on the next line.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "im.qchat.app.androidx-startup")
        // `me` is the account id bytes that the peers address their messages to.
        me = runBlocking { app.core.client.createAccount("conv_$n", null, "android").accountId }
    }

    /** Another account, on its own phone, with a display name. */
    private fun other(name: String, shown: String): QClient {
        // Each peer gets its own folder in the temporary folder; `newFolder` throws if the name
        // already exists, so one test cannot call `other` twice with the same name.
        val dir = tmp.newFolder(name)
        val c = testPhone(dir)
        // The username reuses this instance's suffix; the display name set here is the text the
        // screens show and the tests look for.
        runBlocking { c.createAccount("${name}_$n", null, "android"); c.setProfile(shown, null, false) }
        return c
    }

    /** The app started as a chat notification's tap starts it, on the chat with [key]. */
    private fun open(key: String) {
        // The extra carries a hex id; the group test passes a group id through the same key.
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("im.qchat.app.PEER", key))
    }

    /**
     * Waits up to 10 seconds for any node that contains the text; on timeout `waitUntil` throws
     * and fails the test.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Only exact text matches count; the list's size tells how many times a text appears, and its
     * values (top edges in root coordinates) give the order on screen.
     */
    private fun top(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().map { it.boundsInRoot.top }

    @Test fun aConversationShowsRepliesReactionsAndEditsInOrderWithTheRenewBarForTheComposer() {
        val bob = other("bob", "Bob Frost")
        runBlocking {
            val first = bob.sendText(me, "first words")
            // The third argument makes this a reply to `first`, so the reply bubble repeats the
            // first message's words as a quote.
            bob.sendText(me, "a reply to them", first.id)
            bob.react(first.id, "👍")
            val third = bob.sendText(me, "third draft")
            bob.editMessage(third.id, "third, corrected")
        }
        // Opened only after every send, so the chat loads with the full history and the edit
        // already applied.
        open(bob.account().accountId.hex())
        waitForText("third, corrected")
        // After the edit, the original wording must be gone from the screen.
        compose.onNodeWithText("third draft").assertDoesNotExist()
        // The first message above the reply, whose quote repeats it, above the edited third.
        val firsts = top("first words")
        assertEquals(2, firsts.size)
        val reply = top("a reply to them").single()
        val third = top("third, corrected").single()
        // Tops such as [100, 300] for the two copies, 340 for the reply and 500 for the third
        // pass: the earlier copy sits above the reply, the two copies sit at different heights,
        // and the reply sits above the edited message.
        assertTrue("$firsts < $reply < $third", firsts.min() < reply && firsts.max() > firsts.min() && reply < third)
        compose.onNodeWithText("👍", substring = true).assertExists()
        compose.onNodeWithText("edited", substring = true).assertExists()
        // Once the request is accepted, no active licence: the renew bar stands where the composer would.
        compose.onNodeWithText("Accept").performClick()
        waitForText("Renew to send messages")
        compose.onNodeWithText("Licence expired \u2014 read-only").assertExists()
    }

    @Test fun aPeersReactionShowsInTheOpenChat() {
        val bob = other("bob", "Bob Frost")
        val hello = runBlocking { bob.sendText(me, "hello there") }
        open(bob.account().accountId.hex())
        waitForText("hello there")
        // The reaction is sent after the chat is already open, so the test checks that the screen
        // updates live.
        runBlocking { bob.react(hello.id, "👍") }
        // The content description joins the emoji and its count, one reaction here.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("👍 1").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun anOpenChatAtItsNewestFollowsFiveTextsInARow() {
        val bob = other("bob", "Bob Frost")
        // Thirty earlier messages give the chat a history before it opens at its newest end.
        runBlocking { repeat(30) { bob.sendText(me, "earlier $it") } }
        open(bob.account().accountId.hex())
        waitForText("earlier 29")
        runBlocking { repeat(5) { bob.sendText(me, "update $it") } }
        waitForText("update 4")
        compose.waitForIdle()
        compose.onNodeWithText("update 4").assertIsDisplayed()
        // While the chat follows incoming texts, no text containing " new" may appear.
        compose.onNodeWithText(" new", substring = true).assertDoesNotExist()
    }

    @Test fun aGroupConversationShowsEachMembersMessagesWithTheirNames() {
        val bob = other("bob", "Bob Frost")
        val carol = other("carol", "Carol King")
        val gid = runBlocking {
            // Bob creates the group with this account and Carol as members, with every access
            // setting open to all.
            val created = bob.createGroup(
                NewGroup("Hikers", "", null, GroupSettings(GroupAccess.ALL, GroupAccess.ALL, GroupAccess.ALL),
                    listOf(me, carol.account().accountId)),
            )
            // Sending to a group goes through `sendTextTo` with a conversation id rather than an
            // account id.
            val g = ConversationId.Group(created.group.groupId)
            bob.sendTextTo(g, "trail at nine")
            carol.sendTextTo(g, "I'll bring tea")
            // Carol leaves: her message keeps her name.
            carol.leaveGroup(created.group.groupId)
            created.group.groupId
        }
        // The group's id goes through the same extra that `open` uses for a peer.
        open(gid.hex())
        waitForText("I'll bring tea")
        // Each sender's name must sit above that sender's message, and Bob's message above
        // Carol's.
        assertTrue(top("Bob Frost").single() < top("trail at nine").single())
        assertTrue(top("Carol King").single() < top("I'll bring tea").single())
        assertTrue(top("trail at nine").single() < top("I'll bring tea").single())
    }

    @Test fun aViewOncePhotoOpensOnceAndThenShowsAsOpened() {
        val bob = other("bob", "Bob Frost")
        // ImageIO writes an 8 by 8 RGB image to a temporary PNG, enough for a photo the client can
        // send.
        val photo = tmp.newFile("beach.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        runBlocking { bob.sendFiles(me, listOf(OutgoingFile(photo.path, "image/png", "beach.png")), null, null, true) }
        open(bob.account().accountId.hex())
        waitForText("Tap to view")
        compose.onNodeWithText("Tap to view").performClick()
        // The viewer opens only after the tap and shows text starting with "View once ·".
        waitForText("View once ·")
        // The core opened it: the decrypted photo shows.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("View-once photo").fetchSemanticsNodes().isNotEmpty() }
        // Back closes the viewer; the bubble must then read "Opened", and the tap prompt must not
        // return.
        Espresso.pressBack()
        waitForText("Opened")
        compose.onNodeWithText("Tap to view").assertDoesNotExist()
        compose.onNodeWithText("Opened").performClick()
        compose.waitForIdle()
        // A tap on the opened bubble must not bring the viewer back.
        compose.onNodeWithText("View once ·", substring = true).assertDoesNotExist()
    }
}
