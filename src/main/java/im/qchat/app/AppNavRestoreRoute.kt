/*
 * Renders the restore flow with autoStart set. When the flow finishes, it runs a
 * RestoreGoHomeAction built from the shared onboarding view model and nav controller.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.onboarding.OnboardingViewModel
import im.qchat.app.ui.settings.RestoreFlow

internal class AppNavRestoreRoute(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // remember keyed on vm and nav keeps the same action instance across recompositions.
        RestoreFlow(autoStart = true, onDone = remember(vm, nav) { RestoreGoHomeAction(vm, nav) })
    }
}
