/*
 * Reads the title and group id from the route arguments, each defaulting to an empty string. It
 * passes them, with a safeBack-based back action, to the invite-link screen.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.groups.InviteLinkScreen

/**
 * The group's invite link as its own screen, reached from group info.
 */
internal class AppNavInviteLinkRoute(private val nav: NavHostController) {

    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Group info supplies the id in the path and the encoded title as a query parameter.
        InviteLinkScreen(
            title = entry.arguments?.getString("title").orEmpty(),
            groupId = entry.arguments?.getString("id").orEmpty(),
            onBack = { safeBack(nav, entry) },
        )
    }
}
