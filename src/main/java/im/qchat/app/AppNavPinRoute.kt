/*
 * Composable route for the PIN step of onboarding. PinScreen gets one callback for moving on to
 * "notifications".
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.onboarding.OnboardingViewModel
import im.qchat.app.ui.onboarding.PinScreen

class AppNavPinRoute(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // popUpTo(0) is the common idiom for clearing the back stack, so back from "notifications"
        // does not revisit the PIN.
        val onPin: () -> Unit = remember(nav) {
            { nav.navigate("notifications") { popUpTo(0) } }
        }
        PinScreen(vm, onPin)
    }
}
