/*
 * Robolectric UI tests that start the app with an account already made by its own client, open the
 * Settings tab and drive the key transparency and sticker screens. signUp runs before each test,
 * and openSettings then launches MainActivity and waits for the tab before clicking it.
 */
package im.qchat.app.ui.settings

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings › Key transparency and Settings › Stickers, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class SecurityAndStickersTest {
    /**
     * The rule is empty because ActivityScenario launches the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<QChatApp>()

    /**
     * The startup provider is set up before the account is made; the name's suffix is nanoTime mod
     * 1,000,000, so runs seldom reuse a name.
     */
    @Before fun signUp() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "im.qchat.app.androidx-startup")
        runBlocking { app.core.client.createAccount("set_" + System.nanoTime() % 1_000_000, null, "android") }
    }

    /**
     * Matches substrings and waits up to 10 seconds.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openSettings() {
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Settings")
        compose.onNodeWithText("Settings").performClick()
        compose.waitForIdle()
    }

    @Test fun keyTransparencyIsOffInABuildWithoutTheDirectoryKey() {
        openSettings()
        waitFor("Key transparency")
        compose.onNodeWithText("Key transparency").performScrollTo().performClick()
        waitFor("This build of the app doesn't check the key directory.")
        // Nothing to check against: no Check now, only Done.
        compose.onNodeWithText("Check now").assertDoesNotExist()
        compose.onNodeWithText("Done").performClick()
        compose.waitForIdle()
        // The setting's row carries both texts, so only a node holding both matches.
        compose.onNode(hasText("Key transparency") and hasText("Off")).assertExists()
    }

    @Test fun stickerPacksAreReorderedHiddenAndTheRecentsCleared() {
        // The recent sticker is added before launch, so the screen starts with a list to clear.
        val prefs = AppPrefs.of(app)
        prefs.addRecentSticker("feelings/love")
        openSettings()
        compose.onNodeWithContentDescription("Move Frosty Friends down").performScrollTo().performClick()
        compose.waitForIdle()
        // After one move down, the stored order puts ice-friends second and animals last.
        assertEquals(listOf("feelings", "ice-friends", "animals"), prefs.stickerPackOrder.value)
        compose.onNodeWithContentDescription("Show Animals").performScrollTo().performClick()
        compose.waitForIdle()
        // The "Show Animals" toggle leaves exactly that pack in the hidden set.
        assertEquals(setOf("animals"), prefs.hiddenStickerPacks.value)
        compose.onNodeWithText("Clear recent stickers").performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(prefs.stickerRecents.value.isEmpty())
    }
}
