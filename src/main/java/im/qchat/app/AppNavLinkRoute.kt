/*
 * Renders the link screen for one navigation entry. Finishing runs a LinkGoHomeAction, and back
 * runs safeBack on this entry.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.onboarding.LinkScreen
import im.qchat.app.ui.onboarding.OnboardingViewModel

internal class AppNavLinkRoute(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // remember keys each callback on its captured objects, so recomposition keeps passing the
        // same lambda until one of them changes.
        LinkScreen(
            vm = vm,
            onFinished = remember(vm, nav) { LinkGoHomeAction(vm, nav) },
            onBack = remember(nav, entry) {
                {
                    safeBack(nav, entry)
                    // Ending with Unit types the lambda as () -> Unit whatever safeBack returns.
                    Unit
                }
            },
        )
    }
}
