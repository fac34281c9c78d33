/*
 * Walks the first-run wizard on Robolectric through Compose UI: creating an account with the word
 * check, PIN and notification step, recovering with words, linking as a second device until the
 * server refuses it, and refusing an empty or taken username. Before each test the static
 * ViewModel factory is cleared, the androidx startup provider is created and MainActivity is
 * launched, in that order; other phones are QClient instances in their own temporary folders.
 */
package im.qchat.app

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import im.qchat.core.HistoryTransfer
import im.qchat.core.QClient
import im.qchat.core.QException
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

/** The first-run wizard from the app's start, on the core stand-in. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun start() {
        // Each test has a new Application, but the default ViewModel factory keeps the first one in a static:
        // without this reset, a later test's OnboardingViewModel would talk to an earlier test's core.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "im.qchat.app.androidx-startup")
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Another phone of the simulated network, driven by the test. */
    private fun otherPhone(name: String): QClient {
        val dir = tmp.newFolder(name)
        return testPhone(dir)
    }

    /**
     * onNodeWithText needs exactly one matching node; none or several fail the test.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Returns all text inputs in tree order, so an index depends on the screen shown.
     */
    private fun fields() = compose.onAllNodes(hasSetTextAction())
    /**
     * Unlike a substring search, hasText here must match a node's whole text, polled for up to 10
     * seconds.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForHome() = waitFor("Settings")
    /**
     * Appends nanoTime modulo one million after an underscore; for example, 12_345_678_901 gives
     * "new_678901".
     */
    private fun unique(name: String) = name + "_" + System.nanoTime() % 1_000_000

    @Test fun newAccountFromWelcomeToHome() {
        val name = unique("new")
        click("Create an account")
        fields()[0].performTextInput(name)
        click("Continue")
        waitFor("Your recovery words")
        var words = emptyList<String>()
        // The words are read from the activity's onboarding state inside onActivity, on the
        // activity's thread.
        scenario.onActivity { words = it.onboarding.recoveryWords }
        assertEquals(24, words.size)
        click("I wrote them down")
        waitFor("Check your words")
        // Turns each "WORD n" label into its 1-based position; for example, "WORD 7" becomes 7 and
        // is answered with words[6] below.
        val asked = compose.onAllNodes(hasText("WORD ", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text.removePrefix("WORD ").toInt() }
        // Every asked field gets a wrong word first, to check the mismatch message.
        asked.indices.forEach { fields()[it].performTextInput("wrong") }
        click("Confirm")
        compose.onNodeWithText("doesn't match your list", substring = true).assertExists()
        asked.forEachIndexed { i, n ->
            fields()[i].performTextClearance()
            fields()[i].performTextInput(words[n - 1])
        }
        click("Confirm")
        waitFor("Recovery PIN")
        // Taps the digits of 123456 on the keypad twice, twelve taps in all.
        repeat(2) { "123456".forEach { click(it.toString()) } }
        waitFor("Stay in the loop")
        // Granted in the shadow before the tap, so the app finds the permission held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Allow notifications")
        waitForHome()
        assertTrue(app.core.hasAccount)
        assertEquals(name, app.core.client.username())
        // The licence is read as the core starts: home shows its gate at once, without reopening the app.
        waitFor("Licence expired — read-only")
    }

    @Test fun recoversAnAccountWithItsWords() {
        val name = unique("lost")
        val words = runBlocking { otherPhone("lost").createAccount(name, null, "android").recoveryWords }
        click("I have an account")
        click("Recover with my recovery words")
        fields()[0].performTextInput(name)
        fields()[1].performTextInput(words.joinToString(" "))
        click("Recover")
        // Waits on the app's account state rather than on a screen text.
        compose.waitUntil(10_000) { app.core.hasAccount }
        assertEquals(name, app.core.client.username())
    }

    @Test fun linkingAsASecondDeviceEndsAtTheLicencesDeviceCap() {
        val first = otherPhone("first")
        runBlocking { first.createAccount(unique("two"), null, "android") }
        click("I have an account")
        click("Link to my other phone")
        var qr: String? = null
        // Polls the activity's linkQr until it is set.
        compose.waitUntil(10_000) { scenario.onActivity { qr = it.onboarding.linkQr }; qr != null }
        // The free licence allows one device: the first phone's link is refused, and this phone's wait ends with it.
        val refused = runCatching { runBlocking { first.linkDeviceWith(qr!!, HistoryTransfer(30u, false)) } }.exceptionOrNull()
        assertEquals("device_limit", (refused as QException.Refused).code)
        waitFor("The server refused this (device_limit).")
        assertTrue(!app.core.hasAccount)
        // After the refused link, the first phone still has its single device.
        assertEquals(1, runBlocking { first.devices() }.size)
    }

    @Test fun emptyOrTakenUsernameIsRefused() {
        val taken = unique("taken")
        runBlocking { otherPhone("taken").createAccount(taken, null, "android") }
        click("Create an account")
        // With the username field still empty, Continue is disabled.
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        fields()[0].performTextInput(taken)
        click("Continue")
        waitFor("This username is already taken.")
        // The username screen stays in place after the refusal.
        compose.onNodeWithText("Choose a username").assertExists()
        assertTrue(!app.core.hasAccount)
    }
}
