/*
 * Hosts the devices screen in a navigation destination and turns its back and link callbacks into
 * calls on the controller it holds.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.settings.DevicesScreen

/**
 * Content of the devices destination: goes back or opens device linking.
 */
internal class DevicesRouteContent(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered callbacks are reused across recomposition until their keys change.
        // launchSingleTop stops repeated taps from stacking link-device twice on top.
        DevicesScreen(
            onBack = remember(nav, entry) { { safeBack(nav, entry) } },
            onLinkDevice = remember(nav) { { nav.navigate("link-device") { launchSingleTop = true } } },
        )
    }
}
