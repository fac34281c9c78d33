package im.qchat.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import im.qchat.app.ui.calls.group.GroupIncomingCallRoute

/**
 * "gcall/incoming?accept={accept}" — inbound group-call ring UI. Mirrors the
 * 1:1 incoming route: back exits the call, `accept=1` makes the screen accept
 * on its own, and moving to the active call replaces this entry.
 */
@Composable
internal operator fun AppNavGroupIncomingCallRoute.invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val exitCleanly = { exitCall(leaveCallUi, nav, entry) }
    // While this entry is shown, system back runs exitCall instead of plainly popping the entry.
    BackHandler { exitCleanly() }
    val autoAccept = entry.arguments?.getString("accept") == "1"
    GroupIncomingCallRoute(
        autoAccept = autoAccept,
        onActive = {
            nav.navigate("gcall/active") {
                // The template must match the route declaration. The inclusive pop drops the ring
                // entry, so back from the active call skips it.
                popUpTo("gcall/incoming?accept={accept}") { inclusive = true }
                launchSingleTop = true
            }
        },
        onDone = { leaveCall(nav, entry) },
    )
}
