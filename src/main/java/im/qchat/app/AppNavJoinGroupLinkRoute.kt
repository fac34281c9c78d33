package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.groups.JoinGroupLinkScreen

/**
 * Group invite link preview; opens the group once joined.
 */
internal class AppNavJoinGroupLinkRoute(private val nav: NavHostController) {

    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A missing url argument reaches the screen as an empty string. Home itself stays on
        // joining, since popUpTo there is not inclusive.
        JoinGroupLinkScreen(
            url = entry.arguments?.getString("url").orEmpty(),
            onBack = { safeBack(nav, entry) },
            onOpenGroup = { gid ->
                // Pop back to home so back doesn't return to the preview.
                nav.navigate("group/$gid") { popUpTo("home") }
            },
        )
    }
}
