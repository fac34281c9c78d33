/*
 * Composable route for the licence step of onboarding. LicenceScreen gets a forward callback to
 * "freezing" and a back callback tied to the current back-stack entry.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.onboarding.LicenceScreen
import im.qchat.app.ui.onboarding.OnboardingViewModel

class AppNavLicenceRoute(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Plain navigate with no popUpTo, so the licence screen stays under "freezing" and back
        // returns here.
        val onFreeze: () -> Unit = remember(nav) {
            { nav.navigate("freezing") }
        }
        // Keyed on entry too, because safeBack receives the entry and the lambda must not keep a
        // stale one.
        val onBack: () -> Unit = remember(nav, entry) {
            { nav.safeBack(entry) }
        }
        LicenceScreen(vm, onFreeze, onBack)
    }
}
