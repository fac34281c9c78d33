package im.qchat.app.ui.chats

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import im.qchat.app.QChatApp
import im.qchat.app.ui.theme.QTheme
import im.qchat.core.ClientConfig
import im.qchat.core.QClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/* Pending: move to src/test/java once QChatApp and data/Core.kt are in the build (they are excluded now).
 * Written against the app's Core on the core stand-in; not yet run. */

/** The Chats tab, the contact profile and a conversation on the app's Core over the core stand-in,
 *  with a second account writing to this one. */
@RunWith(RobolectricTestRunner::class)
class ChatsScreensTest {
    private val compose = createComposeRule()
    private val tmp = TemporaryFolder()

    /** The compose rule hosts its UI in a ComponentActivity, which the app manifest does not list. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()

    /** The stand-in's server lives as long as the sandbox: each test takes its own usernames. */
    private val n = ++seq
    companion object { private var seq = 0 }

    /** Another account on the same (stand-in) server. */
    private fun other(name: String): QClient {
        val dir = tmp.newFolder(name)
        val c = QClient(ClientConfig(File(dir, "core.db").path, ByteArray(32), dir.path, "https://server.invalid", null, ByteArray(0), ByteArray(0)))
        runBlocking { c.createAccount("$name$n", null, "android") }
        return c
    }

    /** This phone's account, started as the app starts it. */
    private fun me(): ByteArray {
        runBlocking { app.core.client.createAccount("mine$n", null, "android") }
        app.core.start()
        app.core.licence.reload()
        return app.core.client.account().accountId
    }

    private fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
        waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aTextFromAnotherAccountShowsInTheChatListWithItsSenderAndUnreadCount() {
        val bob = other("bob")
        runBlocking { bob.setProfile("Bob Frost", null, false) }
        val me = me()
        compose.setContent { QTheme { ChatsTab({ _, _ -> }, {}, {}) } }
        runBlocking { bob.sendText(me, "are you there?") }
        compose.waitForText("are you there?")
        compose.onNodeWithText("Bob Frost").assertExists()
        compose.onNodeWithText("1").assertExists()
    }

    @Test fun aUsernameSearchFindsTheAccountAndAnUnknownNameIsRefused() {
        val bob = other("bob")
        me()
        var opened: ByteArray? = null
        compose.setContent { QTheme { ChatsTab({ peer, _ -> opened = peer }, {}, {}) } }
        compose.onNodeWithContentDescription("New chat or group").performClick()
        compose.onNodeWithText("New chat").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("nobody_here")
        compose.onNodeWithText("Start chat").performClick()
        compose.waitForText("Nobody has that username.")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("bob$n")
        compose.onNodeWithText("Start chat").performClick()
        compose.waitUntil(10_000) { opened != null }
        assertTrue(opened!!.contentEquals(bob.account().accountId))
    }

    @Test fun blockingOnTheContactProfileMovesTheContactToTheBlockedList() {
        val bob = other("bob")
        val me = me()
        runBlocking { bob.sendText(me, "hello") }
        val peer = bob.account().accountId
        compose.waitUntil(10_000) { runBlocking { app.core.client.contact(peer) } != null }
        compose.setContent { QTheme { ContactProfileScreen(peer, {}, {}, {}, {}) } }
        compose.waitForText("Block @bob$n")
        compose.onNodeWithText("Block @bob$n").performClick()
        compose.onNode(hasText("Block") and hasClickAction()).performClick()
        compose.waitUntil(10_000) { runBlocking { app.core.client.blockedContacts() }.any { it.name == "bob$n" } }
    }

    @Test fun aConversationShowsQuoteReactionAndEditInOrderWithTheRenewBarForTheComposer() {
        val bob = other("bob")
        val me = me()
        runBlocking {
            val first = bob.sendText(me, "first words")
            bob.sendText(me, "a reply to them", first.id)
            bob.react(first.id, "👍")
            val third = bob.sendText(me, "third draft")
            bob.editMessage(third.id, "third, corrected")
        }
        val peer = bob.account().accountId
        compose.waitUntil(10_000) { runBlocking { app.core.client.messages(peer, 10u) }.any { it.edited } }
        compose.setContent { QTheme { ConversationScreen(peer, onBack = {}, onOpenContact = {}) } }
        compose.waitForText("third, corrected")
        // The first message, and its quote in the reply.
        val firsts = compose.onAllNodesWithText("first words").fetchSemanticsNodes().map { it.boundsInRoot.top }
        assertTrue(firsts.size == 2)
        val reply = compose.onNodeWithText("a reply to them").fetchSemanticsNode().boundsInRoot.top
        val third = compose.onNodeWithText("third, corrected").fetchSemanticsNode().boundsInRoot.top
        assertTrue(firsts.min() < reply && reply < third)
        compose.onNodeWithText("👍", substring = true).assertExists()
        compose.onNodeWithText("edited", substring = true).assertExists()
        compose.onNodeWithText("Renew to send messages").assertExists()
        compose.onNodeWithText("Encrypted message").assertDoesNotExist()
    }
}
