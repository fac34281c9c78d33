/*
 * Composes group info for the route's group id and maps each screen action to a navigation call.
 * Titles are URI-encoded into query strings. Opening another group first pops back to home, and
 * leaving resets the stack to a fresh home.
 */
package im.qchat.app

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.groups.GroupInfoActions
import im.qchat.app.ui.groups.GroupInfoScreen

internal class AppNavGroupInfoRoute(private val nav: NavHostController) {

    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A missing id becomes an empty string and is passed on unchanged.
        val groupId = entry.arguments?.getString("id").orEmpty()
        GroupInfoScreen(
            groupId = groupId,
            actions = GroupInfoActions(
                onBack = { safeBack(nav, entry) },
                onOpenChat = { id, title ->
                    nav.navigate("chat/$id?name=${Uri.encode(title.orEmpty())}")
                },
                onOpenContact = { id -> nav.navigate("contact/$id") },
                onOpenGroup = { id ->
                    // Pop back to home before opening the other group.
                    nav.navigate("group/$id") {
                        popUpTo("home")
                    }
                },
                onLeftGroup = {
                    nav.navigate("home") {
                        // This pops every entry down to and including the existing home, so the
                        // newly pushed home replaces it.
                        popUpTo("home") { inclusive = true }
                    }
                },
                onOpenInviteLink = { title ->
                    nav.navigate(
                        "group/$groupId/link?title=${Uri.encode(title)}"
                    ) { launchSingleTop = true }
                },
            ),
        )
    }
}
