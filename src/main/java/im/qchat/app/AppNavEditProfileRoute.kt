/*
 * Hosts the profile editor as a navigation destination, with its back action routed through
 * safeBack for this entry.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.settings.EditProfileScreen

/**
 * Invoking an instance composes the screen using the shared controller.
 */
internal class AppNavEditProfileRoute(private val nav: NavHostController) {

    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        EditProfileScreen(onBack = { safeBack(nav, entry) })
    }
}
