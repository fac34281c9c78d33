/*
 * Binds the active-call route to its screen and wires its two exit callbacks to the shared
 * call-leaving helpers.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import im.qchat.app.ui.calls.ActiveCallRoute

/** "call/active" — 1:1 call in progress. */
@Composable
internal operator fun AppNavActiveCallRoute.invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Finishing passes only nav and entry to leaveCall, while minimising also hands leaveCallUi to
    // exitCall.
    ActiveCallRoute(
        onDone = { leaveCall(nav, entry) },
        onMinimise = { exitCall(leaveCallUi, nav, entry) },
    )
}
