/*
 * Adapts goHome(vm, nav) into a () -> Unit object, so it can be passed as an ordinary callback.
 */
package im.qchat.app

import androidx.navigation.NavHostController
import im.qchat.app.ui.onboarding.OnboardingViewModel

class AppNavGoHome(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        goHome(vm, nav)
    }
}
