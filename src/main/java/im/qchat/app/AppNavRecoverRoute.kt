/*
 * Renders the recover screen for one navigation entry. A pasted mnemonic moves to the "restore"
 * destination with the back stack cleared, and back runs safeBack on this entry.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.onboarding.OnboardingViewModel
import im.qchat.app.ui.onboarding.RecoverScreen

internal class AppNavRecoverRoute(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each callback is remembered on the objects it captures, so recomposition reuses the same
        // lambda until one of them changes.
        RecoverScreen(
            vm = vm,
            onPastedMnemonic = remember(nav) {
                {
                    // popUpTo(0) clears the whole back stack
                    nav.navigate("restore") { popUpTo(0) }
                    // The explicit Unit keeps the lambda typed as () -> Unit whatever navigate
                    // returns.
                    Unit
                }
            },
            onBack = remember(nav, entry) {
                {
                    safeBack(nav, entry)
                    Unit
                }
            },
        )
    }
}
