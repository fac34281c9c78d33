package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import im.qchat.app.ui.onboarding.OnboardingViewModel
import im.qchat.app.ui.onboarding.UsernameScreen

/**
 * Username step of onboarding.
 *
 * After username success, navigates to "licence" when the screen reports that
 * one is needed, otherwise straight to "freezing".
 */
@Composable
internal operator fun AppNavUsernameRoute.invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Both targets are pushed on top of this entry without popping it, so back from the licence or
    // freezing step returns here.
    UsernameScreen(
        vm = vm,
        onNext = { needsLicence ->
            nav.navigate(if (needsLicence) "licence" else "freezing")
        },
        onBack = { nav.safeBack(entry) },
    )
}
