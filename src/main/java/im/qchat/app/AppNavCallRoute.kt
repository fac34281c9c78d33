/*
 * Composes the outgoing-call screen for one back-stack entry, reading the peer (decoded with
 * unhex) and a video flag from the route arguments. When the call becomes active it swaps this
 * route for the active-call route, and cancelling hands off to leaveCall.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.calls.StartCallRoute
import im.qchat.app.ui.unhex

internal class AppNavCallRoute(private val nav: NavHostController) {

    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A missing peer argument becomes an empty string before unhex is applied.
        val peer = entry.arguments?.getString("peer").orEmpty().unhex()
        // Only the exact string "1" starts a video call; an absent or other value means audio.
        val startVideo = entry.arguments?.getString("video") == "1"
        StartCallRoute(
            peer = peer,
            video = startVideo,
            // Replace the outgoing-call route with `call/active`.
            onActive = {
                nav.navigate("call/active") {
                    // Inclusive removes the outgoing-call entry itself, so back from the active
                    // call cannot reopen it.
                    popUpTo("call/out/{peer}?video={video}") { inclusive = true }
                    launchSingleTop = true
                }
            },
            onCancel = { leaveCall(nav, entry) },
        )
    }
}
