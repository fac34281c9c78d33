package im.qchat.app.ui.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import im.qchat.app.MainActivity
import im.qchat.app.QChatApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Settings jobs, from the app's start on the core stand-in, with an account made by the app's own client. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()

    /** Makes the account, starts the app and opens the Settings tab. */
    private fun startOnSettings(): ActivityScenario<MainActivity> {
        runBlocking { app.core.client.createAccount("alice", null, "android") }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Settings").performClick()
        compose.waitForIdle()
        return scenario
    }

    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    @Test fun settingsTabShowsTheUsername() {
        startOnSettings()
        compose.onAllNodesWithText("@alice").onFirst().assertIsDisplayed()
    }

    @Test fun aLicenceKeyIsRefusedWithTheAppsMessage() {
        startOnSettings()
        tap("Enter key")
        compose.onNodeWithText("Licence key").performTextInput("QCHAT-1234-5678")
        compose.onNodeWithText("Redeem").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("That key isn't valid, or it has already been used.").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun paletteAndTextSizeChangeWhatTheAppDraws() {
        startOnSettings()
        tap("Appearance")
        val before = compose.onRoot().captureToImage()
        val title = compose.onNodeWithText("APPEARANCE")
        val smallHeight = title.fetchSemanticsNode().size.height
        tap("Glacier")
        compose.waitForIdle()
        val after = compose.onRoot().captureToImage()
        assertNotEquals(before.asAndroidBitmap().getPixel(2, 2), after.asAndroidBitmap().getPixel(2, 2))
        compose.onNodeWithContentDescription("Text size").performSemanticsAction(SemanticsActions.SetProgress) { it(QTextScalesLast) }
        compose.waitForIdle()
        assertTrue(compose.onNodeWithText("APPEARANCE").fetchSemanticsNode().size.height > smallHeight)
    }

    @Test fun devicesScreenListsThisDeviceAndRenamesIt() {
        startOnSettings()
        tap("Devices")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Rename").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Rename").performClick()
        compose.onNodeWithText("Device name").performTextInput("Work phone")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Work phone · This device").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun privateNotesShowTheRenewNotice() {
        startOnSettings()
        tap("Private notes")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Renew to create private notes").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun appLockShowsTheLockScreenAfterTimeAway() {
        val scenario = startOnSettings()
        // The toggle asks LockAuth; with no biometric hardware answering here, the app's own
        // success path (AppLock.setEnabled) is what a confirmed prompt runs.
        tap("App lock")
        im.qchat.app.lock.AppLock.setEnabled(true)
        compose.waitForIdle()
        scenario.moveToState(Lifecycle.State.CREATED)
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(2))
        org.robolectric.shadows.ShadowLooper.idleMainLooper(java.time.Duration.ofSeconds(2))
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("LOCKED").fetchSemanticsNodes().isNotEmpty() }
    }

    private companion object {
        val QTextScalesLast = (im.qchat.app.ui.theme.QTextScales.size - 1).toFloat()
    }
}
