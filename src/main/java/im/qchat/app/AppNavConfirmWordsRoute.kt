package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.onboarding.ConfirmWordsScreen
import im.qchat.app.ui.onboarding.OnboardingViewModel

class AppNavConfirmWordsRoute(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val words = vm.recoveryWords
        // Keyed on vm and nav because the callback uses both. The entry is not needed here.
        val onDone: () -> Unit = remember(vm, nav) {
            {
                // Runs before navigating, so the words are forgotten before the "pin" screen
                // appears.
                vm.forgetWords()
                nav.navigate("pin") {
                    popUpTo(0)
                }
            }
        }
        // Keyed on entry since safeBack receives it.
        val onBack: () -> Unit = remember(nav, entry) {
            { nav.safeBack(entry) }
        }
        ConfirmWordsScreen(words, onDone, onBack)
    }
}
