package im.qchat.app.ui.theme

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import im.qchat.app.ui.settings.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings › Appearance: the theme and text size chosen there restyle the running UI. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QThemeTest {
    private val compose = createComposeRule()

    /** The compose rule hosts its UI in a ComponentActivity, which the app manifest does not list. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test fun appearanceChoicesRestyleTheUi() {
        val prefs = AppPrefs.of(ApplicationProvider.getApplicationContext()).appearance
        var palette = ""
        var fontScale = 0f
        compose.setContent {
            QTheme {
                ProvideQText {
                    palette = Brand.palette.id
                    fontScale = LocalDensity.current.fontScale
                }
            }
        }
        compose.waitForIdle()
        assertEquals("quantum", palette)
        val base = fontScale

        prefs.setTheme("glacier")
        prefs.setTextScale(1.2f)
        compose.waitForIdle()
        assertEquals("glacier", palette)
        assertEquals(base * 1.2f, fontScale, 0.001f)
    }
}
