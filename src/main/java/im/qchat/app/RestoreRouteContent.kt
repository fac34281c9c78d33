/*
 * Hosts the restore flow with provisioning not required and maps its callbacks onto the held
 * controller.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.settings.RestoreFlow

/**
 * Content of the restore destination; both leaving and finishing go back.
 */
internal class RestoreRouteContent(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Cancelling and finishing both call safeBack with this entry, so a completed restore
        // leaves this destination the same way as cancelling.
        RestoreFlow(
            requireProvisioning = false,
            onBack = remember(nav, entry) { { safeBack(nav, entry) } },
            onRestored = remember(nav, entry) { { safeBack(nav, entry) } },
        )
    }
}
