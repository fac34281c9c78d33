/*
 * Hosts the new-group screen and turns its back and created callbacks into navigation on the held
 * controller.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.groups.NewGroupScreen

/**
 * Content of the new-group destination; a created group replaces everything above home.
 */
internal class NewGroupRouteContent(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // onCreated ignores its second string and opens the group by id. It pops everything above
        // home, so going back from the new group returns home rather than to this form.
        NewGroupScreen(
            onBack = remember(nav, entry) { { safeBack(nav, entry) } },
            onCreated = remember(nav) {
                { groupId: String, _: String ->
                    nav.navigate("group/$groupId") { popUpTo("home") }
                }
            },
        )
    }
}
