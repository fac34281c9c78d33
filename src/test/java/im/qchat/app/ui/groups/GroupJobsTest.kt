/*
 * Robolectric tests that drive group info, group editing, member changes, invite links and
 * invitations through MainActivity. Other members run as separate clients started in this process,
 * and the tests read the group state those clients hold. `myGroup` creates a group from the app's
 * own client, so this account is its creator and admin. `openInfo` walks from home to the group's
 * chat and then to its info page. Each change made in the UI is checked on screen and also by
 * polling a peer's `group(...)` until the peer has caught up. Every peer made by `other` goes into
 * `others`, and `stop` shuts each one down after the test.
 */
package im.qchat.app.ui.groups

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import im.qchat.app.MainActivity
import im.qchat.app.QChatApp
import im.qchat.app.testPhone
import im.qchat.core.ConversationId
import im.qchat.core.EventListener
import im.qchat.core.GroupAccess
import im.qchat.core.GroupRole
import im.qchat.core.GroupSettings
import im.qchat.core.GroupState
import im.qchat.core.NewGroup
import im.qchat.core.QClient
import im.qchat.core.QEvent
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import java.io.File
import javax.imageio.ImageIO

/** Group info, the invitation and the join link, each from the app's start, with the other members' phones driven here. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class GroupJobsTest {
    /**
     * An empty compose rule: the screens come from activities that ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()
    /**
     * A per-instance suffix from 0 to 999999 keeps usernames distinct across runs on the same
     * server.
     */
    private val n = System.nanoTime() % 1_000_000
    private lateinit var me: ByteArray

    @Before fun signUp() {
        // Must run before `app.core` is used on the next line, so the startup initializers are in
        // place.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "im.qchat.app.androidx-startup")
        me = runBlocking { app.core.client.createAccount("grp_$n", null, "android").accountId }
    }

    /** Another account, on its own phone, with a display name. */
    private fun other(name: String, shown: String): QClient {
        val dir = tmp.newFolder(name)
        val c = testPhone(dir)
        runBlocking {
            c.createAccount("${name}_$n", null, "android"); c.setProfile(shown, null, false)
            // Each peer is started so its client runs during the test; its events are dropped,
            // because the tests read state by calling `group`.
            c.start(object : EventListener { override fun onEvent(event: QEvent) {} })
        }
        // Recorded so that `stop` shuts the client down after the test; peers from `testPhone` in
        // the full-group test are not added here.
        others += c
        return c
    }

    private val others = ArrayList<QClient>()

    /**
     * Stops every started peer; the app's own core is left to the application.
     */
    @After fun stop() = others.forEach { it.stop() }

    /**
     * Shared settings used whenever every member may do everything; the join-request test builds
     * the same shape with ADMINS in the second slot.
     */
    private val everyone = GroupSettings(GroupAccess.ALL, GroupAccess.ALL, GroupAccess.ALL, 0u)

    /** A group this account made, with [members]. */
    private fun myGroup(title: String, vararg members: QClient): ByteArray = runBlocking {
        // Creating the group from the app's client makes this account the creator, and each given
        // peer is added by account id.
        app.core.client.createGroup(NewGroup(title, "", null, everyone, members.map { it.account().accountId })).group.groupId
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** From home: the group's chat, then its info page through the chat's title bar. */
    private fun openInfo(title: String, members: Int): ActivityScenario<MainActivity> {
        // Launched without extras, so the app opens on home, where the group's title shows in the
        // chat list.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(title)
        compose.onNodeWithText(title).performClick()
        // The member count includes this account, so a group made with Bob alone reads "2
        // members"; tapping that subtitle opens the info page.
        waitFor("$members members")
        compose.onNodeWithText("$members members").performClick()
        waitFor("Group info")
        // Lets the info page finish composing before the test clicks on it.
        compose.waitForIdle()
        return scenario
    }

    @Test fun anAdminRenamesTheGroupAndGivesItADescription() {
        val bob = other("bob", "Bob Frost")
        val gid = myGroup("Book club", bob)
        openInfo("Book club", 2)
        compose.onNodeWithText("Edit").performClick()
        waitFor("Edit group")
        // The text fields in tree order: the first is the name and the second the description.
        val fields = compose.onAllNodes(hasSetTextAction())
        // A blank name is refused inside the window, where it can be read.
        fields[0].performTextReplacement("   ")
        compose.onNodeWithText("Save").performClick()
        // The error must sit inside a dialog node, so the window must stay open to show it instead
        // of closing.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Give the group a name", substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        fields[0].performTextReplacement("Hiking club")
        fields[1].performTextReplacement("Sundays at nine")
        compose.onNodeWithText("Save").performClick()
        waitFor("Sundays at nine")
        compose.onNodeWithText("Hiking club").assertExists()
        // `!!` fails the test if Bob has not got the group; by the time the new description shows,
        // Bob must already hold both new values.
        val seen = runBlocking { bob.group(gid)!! }
        assertEquals("Hiking club", seen.title)
        assertEquals("Sundays at nine", seen.description)
    }

    @Test fun anAdminChangesTheGroupPhotoFromGroupInfo() {
        val bob = other("bob", "Bob Frost")
        val gid = myGroup("Book club", bob)
        val scenario = openInfo("Book club", 2)
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("Choose photo").performClick()
        // The system photo picker answers with a picture.
        val photo = tmp.newFile("club.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Takes the intent the activity started for a result and answers it with RESULT_OK and the
        // file's URI, as the photo picker would.
        scenario.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
        waitFor("Remove photo")
        // Bob's stored avatar file must be byte for byte the picked PNG.
        assertTrue(File(runBlocking { bob.group(gid)!!.avatarPath }!!).readBytes().contentEquals(photo.readBytes()))
        compose.onNodeWithText("Remove photo").performClick()
        // After the photo is removed, Bob's avatar path must turn to null within the timeout.
        compose.waitUntil(10_000) { runBlocking { bob.group(gid)!!.avatarPath } == null }
    }

    @Test fun withNewMembersAreAdminsOnAnAddedMemberIsMadeAdmin() {
        val bob = other("bob", "Bob Frost")
        val carol = other("carol", "Carol King")
        val gid = myGroup("Book club", bob)
        // Carol wrote first and her chat was accepted: she is a contact who can be added.
        runBlocking { carol.sendText(me, "hi"); app.core.client.accept(carol.account().accountId) }
        openInfo("Book club", 2)
        // The setting is switched on before anyone is added, so Carol should join as an admin.
        compose.onNodeWithContentDescription("New members are admins").performScrollTo().performClick()
        compose.onNodeWithText("Add to this group…").performScrollTo().performClick()
        compose.onNodeWithText("Carol King").performClick()
        // The button's label counts the people picked, one here.
        compose.onNodeWithText("Add 1").performClick()
        // Done only when Bob's copy of the member list shows Carol with the ADMIN role.
        compose.waitUntil(10_000) { runBlocking { bob.group(gid)!!.members }.any { it.accountId.contentEquals(carol.account().accountId) && it.role == GroupRole.ADMIN } }
    }

    @Test fun anAdminRemovesAMember() {
        val bob = other("bob", "Bob Frost")
        val carol = other("carol", "Carol King")
        val gid = myGroup("Book club", bob, carol)
        openInfo("Book club", 3)
        compose.onNodeWithText("Bob Frost").performScrollTo().performClick()
        compose.onNodeWithText("Remove from group").performClick()
        // Bob's row leaves the page, and the section header counts the two who are left.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Bob Frost").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("MEMBERS · 2").assertExists()
        // Bob's client marks the group REMOVED, and Carol's list drops to two members.
        assertEquals(GroupState.REMOVED, runBlocking { bob.group(gid)!!.state })
        assertEquals(2, runBlocking { carol.group(gid)!!.members.size })
    }

    @Test fun anAdminLetsOnlyAdminsSendSetsATimerAndMutesTheGroup() {
        val bob = other("bob", "Bob Frost")
        val gid = myGroup("Book club", bob)
        openInfo("Book club", 2)
        // Edit group info, Add members, Send messages: the third row's "Admins".
        compose.onAllNodesWithText("Admins")[2].performScrollTo().performClick()
        compose.waitUntil(10_000) { runBlocking { bob.group(gid)!!.settings.send } == GroupAccess.ADMINS }
        // The "1d" choice sets the expiry timer, which Bob must see as 86_400 seconds.
        compose.onNodeWithText("1d").performScrollTo().performClick()
        compose.waitUntil(10_000) { runBlocking { bob.group(gid)!!.settings.expireTimer } == 86_400u }
        // Bob is not an admin, so once sending is limited to admins his client must report that he
        // cannot send.
        assertTrue(!runBlocking { bob.group(gid)!!.canSend })
        compose.onNodeWithText("Mute notifications").performScrollTo().performClick()
        compose.onNodeWithText("For 1 hour").performClick()
        waitFor("Muted until")
        // `mutedUntil` is read from this account's chat list entry for the group and compared with
        // the current time in milliseconds, so the mute must end in the future.
        val muted = runBlocking { app.core.client.chatList().first { (it.id as? ConversationId.Group)?.groupId?.contentEquals(gid) == true }.mutedUntil }
        assertTrue(muted > System.currentTimeMillis().toULong())
        // The chat's menu gives the same end as the group's page.
        val until = compose.onAllNodesWithText("Muted until", substring = true).fetchSemanticsNodes().first().config[SemanticsProperties.Text].map { it.text }.first { it.startsWith("Muted until") }
        Espresso.pressBack()
        compose.onNodeWithContentDescription("More").performClick()
        // The matching text must show inside the dialog that the chat's "More" menu opens.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(until) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun customNotificationsReadOnOnceSet() {
        myGroup("Book club", other("bob", "Bob Frost"))
        openInfo("Book club", 2)
        compose.onNodeWithText("Custom notifications").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Use custom notifications").performClick()
        Espresso.pressBack()
        // After the switch and back, the row on the info page must read "On".
        compose.onNodeWithText("On").assertExists()
    }

    @Test fun theLastAdminLeavingNamesTheHeir() {
        val bob = other("bob", "Bob Frost")
        val gid = myGroup("Book club", bob)
        openInfo("Book club", 2)
        compose.onNodeWithText("Leave group").performScrollTo().performClick()
        // This account is the only admin, so the leave dialog names Bob as the member who takes
        // over.
        waitFor("Bob Frost becomes an admin.")
        compose.onNodeWithText("Leave").performClick()
        // Back on home, with the tabs.
        waitFor("Contacts")
        val bobSees = runBlocking { bob.group(gid)!! }
        // Bob is then the only member left, and he holds the ADMIN role.
        assertEquals(GroupRole.ADMIN, bobSees.members.single().role)
        // This account's own copy of the group is marked LEFT.
        assertEquals(GroupState.LEFT, runBlocking { app.core.client.group(gid)!!.state })
    }

    @Test fun anAdminDeletingTheGroupRemovesItForEveryone() {
        val bob = other("bob", "Bob Frost")
        myGroup("Book club", bob)
        openInfo("Book club", 2)
        compose.onNodeWithText("Remove it for everyone").performScrollTo().performClick()
        waitFor("This can't be undone.")
        compose.onNodeWithText("Delete").performClick()
        waitFor("Contacts")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Book club").fetchSemanticsNodes().isEmpty() }
        // None of Bob's chats may still be a group chat.
        assertTrue(runBlocking { bob.chatList() }.none { it.id is ConversationId.Group })
    }

    @Test fun aDeletedLeftGroupLeavesChats() {
        val gid = myGroup("Book club", other("bob", "Bob Frost"))
        // The account leaves through the client before the UI opens, so the info page shows only
        // one member and offers "Delete group".
        runBlocking { app.core.client.leaveGroup(gid) }
        openInfo("Book club", 1)
        compose.onNodeWithText("Delete group").performScrollTo().performClick()
        compose.onNodeWithText("Delete").performClick()
        waitFor("Contacts")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Book club").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aRefusedInviteLinkResetStaysReadable() {
        val bob = other("bob", "Bob Frost")
        val gid = myGroup("Book club", bob)
        openInfo("Book club", 2)
        // Bob is made admin first, because only an admin can take this account's admin role away.
        compose.onNodeWithText("Bob Frost").performScrollTo().performClick()
        compose.onNodeWithText("Make admin").performClick()
        compose.onNodeWithText("Copy own invite link").performScrollTo().performClick()
        waitFor("Invite with link")
        compose.onNodeWithContentDescription("Invite with link").performClick()
        waitFor("Reset link")
        // Bob takes this account's admin role away, so the reset is refused.
        runBlocking { bob.setGroupAdmin(gid, me, false) }
        compose.onNodeWithText("Reset link").performClick()
        compose.onNodeWithText("Reset").performClick()
        waitFor("Only admins can do this in this group.")
        // Three seconds later the error must still show, so it does not vanish like a short-lived
        // message.
        compose.mainClock.advanceTimeBy(3_000)
        compose.onNodeWithText("Only admins can do this in this group.").assertExists()
    }

    @Test fun anAdminTurnsTheInviteLinkOnAndOff() {
        myGroup("Book club", other("bob", "Bob Frost"))
        openInfo("Book club", 2)
        compose.onNodeWithText("Copy own invite link").performScrollTo().performClick()
        waitFor("Invite with link")
        compose.onNodeWithContentDescription("Invite with link").performClick()
        waitFor("Reset link")
        // A second tap on the switch asks for confirmation before the link is turned off.
        compose.onNodeWithContentDescription("Invite with link").performClick()
        compose.onNodeWithText("Turn off").performClick()
        waitFor("Turn on to create or reuse a link")
        // With the link off, the reset action goes away.
        compose.onNodeWithText("Reset link").assertDoesNotExist()
    }

    @Test fun joiningAnInvitationFromAStrangerMeetsTheRenewGate() {
        val bob = other("bob", "Bob Frost")
        // Bob invites this account, a stranger to him, so the group arrives as an invitation.
        val gid = runBlocking { bob.createGroup(NewGroup("Trip", "", null, everyone, listOf(me))).group.groupId }
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Trip")
        compose.onNodeWithText("Trip").performClick()
        waitFor("You were invited to Trip")
        compose.onNodeWithText("Join").performClick()
        // Joined, but without an active licence the chat is read-only.
        waitFor("Renew to send messages")
        // Even though sending is blocked, the group must count as accepted on this account's
        // client.
        assertTrue(runBlocking { app.core.client.group(gid)!!.accepted })
    }

    @Test fun blockingAnInvitationLeavesTheGroupAndBlocksWhoSentIt() {
        val bob = other("bob", "Bob Frost")
        val gid = runBlocking { bob.createGroup(NewGroup("Trip", "", null, everyone, listOf(me))).group.groupId }
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Trip")
        compose.onNodeWithText("Trip").performClick()
        waitFor("You were invited to Trip")
        compose.onNodeWithText("Block").performClick()
        waitFor("Contacts")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Trip").fetchSemanticsNodes().isEmpty() }
        // Declining by blocking takes this account out of the group, so only Bob remains.
        assertEquals(1, runBlocking { bob.group(gid)!!.members.size })
        assertTrue(runBlocking { app.core.client.contact(bob.account().accountId)!!.blocked })
    }

    @Test fun askingToJoinFromALinkOpensTheGroupOnceAnAdminApproves() {
        val bob = other("bob", "Bob Frost")
        val carol = other("carol", "Carol King")
        val admins = GroupSettings(GroupAccess.ALL, GroupAccess.ADMINS, GroupAccess.ALL, 0u)
        // Only admins may add members, so joining by the link must go through Bob's approval.
        val gid = runBlocking { bob.createGroup(NewGroup("Hikers", "", null, admins, listOf(carol.account().accountId))).group.groupId }
        val url = runBlocking { bob.setGroupInviteLink(gid, true).webUrl }
        // The link's web URL opens the app through an ACTION_VIEW intent, as a tapped link would.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(url), app, MainActivity::class.java))
        waitFor("Ask to join")
        compose.onNodeWithText("Hikers").assertExists()
        compose.onNodeWithText("Ask to join").performClick()
        waitFor("Request sent")
        // The only pending request is this account's, and Bob approves it.
        runBlocking { bob.answerJoinRequest(gid, bob.groupJoinRequests(gid).single().accountId, true) }
        waitFor("Open group")
        compose.onNodeWithText("Open group").performClick()
        // Bob, Carol and this account make three members.
        waitFor("3 members")
        assertEquals(GroupState.ACTIVE, runBlocking { app.core.client.group(gid)!!.state })
    }

    @Test fun aFullGroupRefusesToLetThisAccountJoinFromItsLink() {
        val bob = other("bob", "Bob Frost")
        // Bob's free licence caps his group at 100: he and 99 others fill it.
        val crowd = (1..99).map { i -> testPhone(tmp.newFolder("m$i")).also { runBlocking { it.createAccount("m${i}_$n", null, "android") } } }
        val gid = runBlocking { bob.createGroup(NewGroup("Full house", "", null, everyone, crowd.map { it.account().accountId })).group.groupId }
        val url = runBlocking { bob.setGroupInviteLink(gid, true).webUrl }
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(url), app, MainActivity::class.java))
        waitFor("Ask to join")
        compose.onNodeWithText("Ask to join").performClick()
        waitFor("This group is full (100 members).")
        // The refusal leaves the group at exactly 100 members.
        assertEquals(100, runBlocking { bob.group(gid)!!.members.size })
    }
}
