/*
 * Hosts the link-new-device screen, whose only exit is the back callback that calls safeBack with
 * this entry.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.settings.LinkNewDeviceScreen

internal class LinkNewDeviceComposable(private val nav: NavHostController) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on entry as well as nav so the callback always refers to this destination's own
        // back stack entry.
        val onBack = remember(nav, entry) { { safeBack(nav, entry) } }
        LinkNewDeviceScreen(onBack = onBack)
    }
}
