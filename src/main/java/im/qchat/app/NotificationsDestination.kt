/*
 * Builds the nav destination content showing the notifications screen, whose onDone is a
 * NotificationsAction built from the view model and controller.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.onboarding.NotificationsScreen
import im.qchat.app.ui.onboarding.OnboardingViewModel

/**
 * remember keyed on vm and nav keeps one NotificationsAction across recompositions until either
 * changes.
 */
internal fun notificationsDestination(
    vm: OnboardingViewModel,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    NotificationsScreen(onDone = remember(vm, nav) { NotificationsAction(vm, nav) })
}
