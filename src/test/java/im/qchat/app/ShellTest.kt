/*
 * Robolectric tests that start MainActivity on an account already created, then check what the
 * user meets: home's tabs and banners, the background prompt, the private-note gate, and the
 * routes from notifications and links. Each test first runs the startup provider and creates an
 * account on the app's core client. Tests then launch the activity with a plain intent, one
 * carrying a peer extra, or an implicit VIEW intent. Results are read through Compose semantics or
 * Robolectric shadows. A second client in a temporary folder supplies a peer id where one is
 * needed.
 */
package im.qchat.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import im.qchat.app.notify.Foreground
import im.qchat.app.ui.groups.GroupLinks
import im.qchat.app.ui.hex
import im.qchat.core.QClient
import im.qchat.core.QEvent
import kotlinx.coroutines.runBlocking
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

/** The app's start with an account: home's tabs, a chat notification's tap, a read note's notification, a group link. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A getter, so each use fetches the application context again rather than holding one from
     * construction.
     */
    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()

    @Before fun signUp() {
        // Creates InitializationProvider under the app's startup authority, so androidx startup's
        // initializers run before the account is created below.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "im.qchat.app.androidx-startup")
        // nanoTime modulo 1 000 000 gives a suffix of at most six digits, for example
        // shell_482913, so names differ between tests.
        runBlocking { app.core.client.createAccount("shell_" + System.nanoTime() % 1_000_000, null, "android") }
    }

    private fun otherPhone(name: String): QClient {
        // TemporaryFolder refuses a folder name it has already made, so each name can be used once
        // per test.
        val dir = tmp.newFolder(name)
        return testPhone(dir)
    }

    /**
     * Defaults to an explicit intent for MainActivity; tests pass extras or an implicit intent
     * instead.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent)

    @Test fun homeWithItsTabsIsTheStartWhenAnAccountExists() {
        launch()
        val tabs = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).fetchSemanticsNodes()
        // Reads the first text of each tab node, so the assertion fixes both the labels and their
        // order.
        assertEquals(listOf("Chats", "Contacts", "Calls", "Settings"), tabs.map { it.config[SemanticsProperties.Text].first().text })
        compose.onNodeWithText("Create an account").assertDoesNotExist()
    }

    @Test fun homeShowsTheLicenceBannerAboveTheTabs() {
        launch()
        // The banner may only appear after later recompositions, so this polls for up to 10 000
        // ms.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Licence expired — read-only").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Renew").assertExists()
        compose.onNodeWithText("Enter key").assertExists()
    }

    @Test fun homeAsksOnceAboutRunningInTheBackground() {
        launch()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("RUN IN THE BACKGROUND").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Not now").performClick()
        // A second launch checks that dismissing with Not now is remembered and the prompt does
        // not return.
        launch()
        compose.waitForIdle()
        compose.onNodeWithText("RUN IN THE BACKGROUND").assertDoesNotExist()
    }

    @Test fun theChatsNewMenuStartsAPrivateNoteBehindTheLicence() {
        launch()
        compose.onNodeWithContentDescription("New chat or group").performClick()
        compose.onNodeWithText("New private note").performClick()
        // Matched as a substring because the gate wording is part of a longer text.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Renew to create private notes", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("New private note").assertExists()
    }

    @Test fun aChatNotificationOpensThatChat() {
        val bob = otherPhone("bob")
        val bobId = runBlocking { bob.createAccount("bob_" + System.nanoTime() % 1_000_000, null, "android").accountId }
        // The peer extra carries the account id as hex, the same form Foreground.openChat is
        // compared against.
        launch(Intent(app, MainActivity::class.java).putExtra("im.qchat.app.PEER", bobId.hex()))
        compose.waitForIdle()
        assertEquals(bobId.hex(), Foreground.openChat)
    }

    /** The core's word that a note was read reaches the app's event handling (this expired account can make no note). */
    @Test fun aReadPrivateNotesNotificationOpensTheNotesList() {
        // Granted first so the notification for the read note can be posted and then found.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        app.core.notifier.onEvent(QEvent.PrivateNoteRead("n1"))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification's tag is the note id passed in the event, n1.
        compose.waitUntil(10_000) { posted.activeNotifications.any { it.tag == "n1" } }
        val note = posted.activeNotifications.single { it.tag == "n1" }.notification
        assertEquals("Your private note was read", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The content PendingIntent's saved intent is relaunched, acting as the user's tap.
        launch(shadowOf(note.contentIntent).savedIntent)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Renew to create private notes").fetchSemanticsNodes().isNotEmpty() }
    }

    /** The core's word that the history from another device arrived (no second device can be linked on the free licence). */
    @Test fun aFinishedHistoryBannerCloses() {
        launch()
        // The 3u count is what appears in the banner text checked below.
        app.core.devicesRepo.onEvent(QEvent.HistoryFinished(false, 3u, null))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("History transferred (3 messages)").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Close").performClick()
        // Polls until the banner text is gone, since closing it takes effect through
        // recomposition.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("History transferred (3 messages)").fetchSemanticsNodes().isEmpty() }
    }

    /** A link tapped in another app: an implicit VIEW intent, resolved through the manifest. */
    @Test fun aGroupLinkOpensTheJoinScreen() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("qchat://group?t=0123456789abcdef")))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Join group").fetchSemanticsNodes().isNotEmpty() }
        // Once the join screen is showing, the pending link has been taken and cleared.
        assertNull(GroupLinks.pending.value)
    }
}
