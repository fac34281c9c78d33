/*
 * Tests for the group screens and for NewGroupViewModel, composed on their own against the app's
 * own Core rather than through MainActivity. Other people are bare QClient instances; each one
 * pushes its events into a queue that `joined` reads. A test calls `me()` to sign up and start the
 * Core, makes peers with `other`, and makes them contacts with `contact` before a screen needs
 * them. The rule chain registers ComponentActivity with the package manager before the compose
 * rule launches it. `stop` shuts down the Core and every peer after each test.
 */
package im.qchat.app.ui.groups

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import im.qchat.app.QChatApp
import im.qchat.app.data.Core
import im.qchat.app.data.groups.GroupAccess
import im.qchat.app.data.groups.GroupSettings
import im.qchat.app.ui.hex
import im.qchat.app.ui.theme.QTheme
import im.qchat.app.ui.unhex
import im.qchat.core.ClientConfig
import im.qchat.core.ConversationId
import im.qchat.core.EventListener
import im.qchat.core.GroupRole
import im.qchat.core.QClient
import im.qchat.core.QEvent
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The group screens on the app's own Core, with other accounts as plain clients of the core stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class GroupScreensTest {
    /**
     * Not a rule by itself; the chain below wraps it so that it starts after the activity is
     * registered.
     */
    private val compose = createComposeRule()

    /** The compose rule hosts its UI in a ComponentActivity, which the app manifest does not list. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Runs before the compose rule starts, which needs ComponentActivity to resolve.
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<QChatApp>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val others = ArrayList<QClient>()

    /** Usernames are unique on the stand-in's one server, which outlives a test. */
    private fun name(base: String) = base + System.nanoTime().toString().takeLast(9)

    /** Alice: the account of the app under test, started as the app starts it. */
    private fun me(): Core = runBlocking {
        // The account is created before `start`; both happen on the app's single Core, so each
        // test calls this once.
        val core = ApplicationProvider.getApplicationContext<QChatApp>().core
        core.client.createAccount(name("alice"), null, "android")
        core.start()
        core
    }

    /** Another person's phone, with the events its client reports. */
    private fun other(base: String): Pair<QClient, LinkedBlockingQueue<QEvent>> = runBlocking {
        val dir = Files.createTempDirectory(base).toFile()
        // Each peer gets its own database file and folder inside a fresh temporary directory.
        val c = QClient(ClientConfig(File(dir, "qchat.db").path, ByteArray(32), dir.path, "https://server.invalid", null, ByteArray(0), ByteArray(0)))
        c.createAccount(name(base), null, "android")
        val events = LinkedBlockingQueue<QEvent>()
        // Every event is queued, so `joined` can read the events in the order they arrived.
        c.start(object : EventListener { override fun onEvent(event: QEvent) { events.add(event) } })
        others += c
        c to events
    }

    @After fun stop() {
        // The Core is stopped first, then each peer's client.
        ApplicationProvider.getApplicationContext<QChatApp>().core.stop()
        others.forEach { it.stop() }
    }

    /**
     * Takes events off the queue until a GroupJoined for the group's hex id arrives. It returns
     * false if no event at all comes within 10 seconds. Events it skips are consumed and not seen
     * by later calls.
     */
    private fun LinkedBlockingQueue<QEvent>.joined(groupId: String): Boolean {
        while (true) {
            val e = poll(10, TimeUnit.SECONDS) ?: return false
            if (e is QEvent.GroupJoined && e.groupId.hex() == groupId) return true
        }
    }

    /**
     * Exact text match here, not substring.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A contact is someone this account has accepted. */
    private fun contact(core: Core, peer: QClient): String = runBlocking {
        // Accepting makes the peer a contact. The returned "@username" is the text the screens
        // show for that contact, so tests wait on it.
        core.client.accept(peer.account().accountId)
        "@" + peer.username()
    }

    @Test fun newGroupWithAContact() {
        val core = me()
        val (bob, bobEvents) = other("bob")
        val bobTitle = contact(core, bob)
        var created: String? = null
        // `onCreated` records the new group's hex id so the test can wait for it.
        compose.setContent { QTheme { NewGroupScreen(onBack = {}, onCreated = { id, _ -> created = id }) } }

        waitFor(bobTitle)
        // Without a licence the cap is 100, the creator included.
        compose.onNodeWithText("1 / 2 · 0 / 99").assertExists()
        compose.onNodeWithText(bobTitle).performClick()
        compose.onNodeWithText("Next").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Book club")
        compose.onNodeWithText("Create").performClick()
        // Creation is asynchronous; the test waits until the callback has fired.
        compose.waitUntil(10_000) { created != null }

        val id = created!!
        val chats = runBlocking { core.client.chatList() }
        assertTrue(chats.any { (it.id as? ConversationId.Group)?.groupId?.hex() == id })
        // Bob's client must report joining the group that this account just created.
        assertTrue(bobEvents.joined(id))
    }

    @Test fun emptyTitleIsRefused() = runBlocking {
        val core = me()
        val (bob, _) = other("bob")
        contact(core, bob)
        val vm = NewGroupViewModel(core.groups)
        // The same steps as the screen: load contacts, pick Bob, move on, then give a blank title.
        vm.load()
        vm.toggle(bob.account().accountId.hex())
        vm.next()
        vm.setTitle("   ")
        // `create` returns null for a blank title, and no group chat may be made.
        assertNull(vm.create())
        assertTrue(core.client.chatList().none { it.id is ConversationId.Group })
    }

    @Test fun groupInfoMembersAndMakingAnAdmin() {
        val core = me()
        val (bob, _) = other("bob")
        val bobTitle = contact(core, bob)
        val bobId = runBlocking { bob.account().accountId }
        // Created through the Core's groups layer with default settings; the returned id is hex,
        // which `unhex` turns back into bytes for client calls.
        val id = runBlocking { core.groups.createGroup("Book club", "", null, GroupSettings(), listOf(bobId.hex())).id }
        compose.setContent {
            QTheme { GroupInfoScreen(id, GroupInfoActions(onBack = {}, onOpenChat = { _, _ -> }, onOpenContact = {}, onOpenGroup = {}, onLeftGroup = {})) }
        }

        waitFor(bobTitle)
        compose.onNodeWithText("You").assertExists()
        // Only the creator is an admin so far.
        assertEquals(1, compose.onAllNodesWithText("Admin").fetchSemanticsNodes().size)

        compose.onNodeWithText(bobTitle).performScrollTo().performClick()
        compose.onNodeWithText("Make admin").performClick()
        // The "Admin" label count rises to two once Bob is promoted.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Admin").fetchSemanticsNodes().size == 2 }
        // The role is checked in the client's own member list as well as on screen.
        val bobRole = runBlocking { core.client.group(id.unhex())!!.members.first { it.accountId.contentEquals(bobId) }.role }
        assertEquals(GroupRole.ADMIN, bobRole)
    }

    @Test fun inviteLinkAndAnApprovedJoinRequest() {
        val core = me()
        val (bob, _) = other("bob")
        val (carol, carolEvents) = other("carol")
        contact(core, bob)
        // Only admins add members, so someone with the link has to ask.
        val settings = GroupSettings(addMembers = GroupAccess.Admins)
        val id = runBlocking { core.groups.createGroup("Book club", "", null, settings, listOf(bob.account().accountId.hex())).id }
        compose.setContent { QTheme { InviteLinkScreen(id, "Book club", onBack = {}) } }

        waitFor("Invite with link")
        compose.onNodeWithContentDescription("Invite with link").performClick()
        waitFor("Reset link")
        // The link exists only after the switch is turned on; its web URL is what Carol uses to
        // ask.
        val url = runBlocking { core.client.groupInviteLink(id.unhex())!!.webUrl }
        runBlocking { carol.requestToJoinGroup(url) }
        // Carol's request shows on the link screen with an Approve button.
        waitFor("Approve")
        compose.onNodeWithText("Approve").performScrollTo().performClick()

        assertTrue(carolEvents.joined(id))
        val carolId = runBlocking { carol.account().accountId }
        // Once handled, the request leaves the screen and Carol is in this account's member list.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Approve").fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { core.client.group(id.unhex())!!.members.any { it.accountId.contentEquals(carolId) } })
    }
}
