/*
 * Supplies the have-account screen with three navigation callbacks: forward to the link or recover
 * routes, or back through safeBack with this entry.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.onboarding.HaveAccountScreen

internal class HaveAccountComposable(private val nav: NavHostController) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed only on nav because these routes carry no arguments; without launchSingleTop each
        // call pushes a new entry.
        val onLink = remember(nav) { { nav.navigate("link") } }
        val onRecover = remember(nav) { { nav.navigate("recover") } }
        val onBack = remember(nav, entry) { { safeBack(nav, entry) } }
        HaveAccountScreen(onLink = onLink, onRecover = onRecover, onBack = onBack)
    }
}
