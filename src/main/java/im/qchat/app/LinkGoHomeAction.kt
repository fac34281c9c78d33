/*
 * Function object for the link screen's finish callback. Invoking it calls goHome with the stored
 * view model and controller.
 */
package im.qchat.app

import androidx.navigation.NavHostController
import im.qchat.app.ui.onboarding.OnboardingViewModel

internal class LinkGoHomeAction(
    private val vm: OnboardingViewModel,
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() = goHome(vm, nav)
}
