/*
 * Builds the freezing step of onboarding as a composable route. FreezingScreen gets two navigation
 * callbacks made from the NavHostController.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.onboarding.FreezingScreen
import im.qchat.app.ui.onboarding.OnboardingViewModel

class AppNavFreezingRoute(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // This is remembered per nav controller, so recomposition keeps the same lambda. Popping
        // through "welcome" inclusive removes welcome and everything above it, so back from
        // "words" skips those steps.
        val onWords: () -> Unit = remember(nav) {
            { nav.navigate("words") { popUpTo("welcome") { inclusive = true } } }
        }
        // Pops back to the route the screen passes in and keeps that route on the stack.
        val onBack: (String) -> Unit = remember(nav) { { dest -> nav.popBackStack(dest, inclusive = false) } }
        FreezingScreen(vm, onWords, onBack)
    }
}
