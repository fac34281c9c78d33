/*
 * Drives the Chats and Contacts tabs through MainActivity's Compose UI. Setup signs this app's
 * core up under a suffixed username. Each test makes its other accounts with other() in a
 * temporary folder, launches the activity, and acts through node texts and content descriptions.
 * Results are checked on screen, through Foreground.openChat, and through the core client's own
 * queries such as blockedContacts.
 */
package im.qchat.app.ui.chats

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import im.qchat.app.MainActivity
import im.qchat.app.QChatApp
import im.qchat.app.notify.Foreground
import im.qchat.app.testPhone
import im.qchat.app.ui.hex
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

/** The Chats and Contacts tabs and the contact profile from the app's start on the core stand-in,
 *  with a second account writing to this one. */
@RunWith(RobolectricTestRunner::class)
class ChatsScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()

    /** The stand-in's server lives as long as the JVM: each test takes its own usernames. */
    private val n = System.nanoTime() % 1_000_000
    /**
     * This app's account id, set by signUp.
     */
    private lateinit var me: ByteArray

    @Before fun signUp() {
        // Runs androidx startup's initializers before the core is touched.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "im.qchat.app.androidx-startup")
        me = runBlocking { app.core.client.createAccount("mine$n", null, "android").accountId }
    }

    /** Another account on the same (stand-in) server. */
    private fun other(name: String): QClient {
        val dir = tmp.newFolder(name)
        val c = testPhone(dir)
        // The other account carries the same numeric suffix as this one, so lookUp("bob$n") finds
        // it.
        runBlocking { c.createAccount("$name$n", null, "android") }
        return c
    }

    /**
     * Passes once any node shows exactly text, and fails after 10 s.
     */
    private fun ComposeTestRule.waitForText(text: String) =
        waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens the new-chat menu, types into the one node that accepts text, and starts the chat.
     * onNode fails if more or fewer than one field can take text.
     */
    private fun lookUp(username: String) {
        compose.onNodeWithContentDescription("New chat or group").performClick()
        compose.onNodeWithText("New chat").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(username)
        compose.onNodeWithText("Start chat").performClick()
    }

    @Test fun aTextFromAnotherAccountShowsInTheChatListWithItsSenderAndUnreadCount() {
        val bob = other("bob")
        // The display name is set before the text, so the list row can show "Bob Frost" rather
        // than the username.
        runBlocking { bob.setProfile("Bob Frost", null, false) }
        ActivityScenario.launch(MainActivity::class.java)
        runBlocking { bob.sendText(me, "are you there?") }
        compose.waitForText("are you there?")
        compose.onNodeWithText("Bob Frost").assertExists()
        // "1" is the unread count for the single text.
        compose.onNodeWithText("1").assertExists()
    }

    @Test fun aUsernameSearchFindsTheAccountAndOpensItsChat() {
        val bob = other("bob")
        ActivityScenario.launch(MainActivity::class.java)
        lookUp("bob$n")
        // The chat counts as open when Foreground.openChat holds bob's account id in hex.
        compose.waitUntil(10_000) { Foreground.openChat == bob.account().accountId.hex() }
    }

    @Test fun aChatStartedFromNewChatTakesTheDefaultTimerFromPrivacySettings() {
        other("bob")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Settings").performClick()
        // In Settings, 1d is chosen as the default timer; the scroll brings it on screen first.
        compose.onNodeWithText("1d").performScrollTo().performClick()
        compose.onNodeWithText("Chats").performClick()
        lookUp("bob$n")
        // The chat's title bar opens its profile, with its disappearing timer.
        compose.waitForText("bob$n")
        compose.onNodeWithText("bob$n").performClick()
        compose.waitForText("Block @bob$n")
        // The new chat's profile must show 1d selected, taken over from the Settings default.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("1d") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aSearchForAnUnknownUsernameSaysSo() {
        ActivityScenario.launch(MainActivity::class.java)
        lookUp("nobody$n")
        compose.waitForText("Nobody has that username.")
        // A failed search leaves no chat open.
        assertEquals(null, Foreground.openChat)
    }

    @Test fun blockingOnTheContactProfileMovesTheContactToTheBlockedList() {
        val bob = other("bob")
        val peer = bob.account().accountId
        // Accepting bob makes him a contact, so the Contacts tab lists him.
        runBlocking { app.core.client.accept(peer) }
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Contacts").performClick()
        compose.waitForText("bob$n")
        compose.onNodeWithText("bob$n").performClick()
        compose.waitForText("Block @bob$n")
        compose.onNodeWithText("Block @bob$n").performScrollTo().performClick()
        // hasText matches the whole text by default, so this finds the plain "Block" confirm
        // button and not the "Block @bob…" row.
        compose.onNode(hasText("Block") and hasClickAction()).performClick()
        // contentEquals is used because == on ByteArray compares references.
        compose.waitUntil(10_000) { runBlocking { app.core.client.blockedContacts() }.any { it.peer.contentEquals(peer) } }
        // The profile row changes to Unblock once the block has taken effect.
        compose.waitForText("Unblock @bob$n")
    }
}
