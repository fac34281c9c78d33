/*
 * Composable route that shows the view model's recovery words and moves on to the "confirm" step.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.onboarding.OnboardingViewModel
import im.qchat.app.ui.onboarding.RecoveryWordsScreen

class AppNavRecoveryWordsRoute(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Read from vm on every recomposition rather than cached with remember.
        val words = vm.recoveryWords
        // Plain navigate with no popUpTo, so back from "confirm" returns to the words screen.
        val onConfirm: () -> Unit = remember(nav) {
            { nav.navigate("confirm") }
        }
        RecoveryWordsScreen(words, onConfirm)
    }
}
