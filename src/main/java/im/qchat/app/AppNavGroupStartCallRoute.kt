package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import im.qchat.app.ui.calls.group.GroupStartCallRoute
import im.qchat.app.ui.unhex

/**
 * "gcall/start/{group}?call={call}&video={video}&ring={ring}"
 *
 * `group` and the optional `call` are hex ids; an empty `call` is passed on as
 * null. On entering, moves to "gcall/active", replacing this entry.
 */
@Composable
internal operator fun AppNavGroupStartCallRoute.invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A missing group argument becomes an empty string, so unhex is never handed null.
    val groupHex = entry.arguments?.getString("group").orEmpty()
    val groupId = groupHex.unhex()
    // unhex only runs on a non-empty call id.
    val callHex = entry.arguments?.getString("call")?.takeIf { it.isNotEmpty() }
    val callId = callHex?.unhex()
    // Only the exact string "1" turns a flag on; "true" or a missing value turns it off.
    val videoOn = entry.arguments?.getString("video") == "1"
    val ringOn = entry.arguments?.getString("ring") == "1"
    GroupStartCallRoute(
        groupId = groupId,
        callId = callId,
        video = videoOn,
        ring = ringOn,
        onActive = {
            nav.navigate("gcall/active") {
                // Pops by the route template, not the filled-in path, so this string must stay
                // identical to the registered pattern.
                popUpTo("gcall/start/{group}?call={call}&video={video}&ring={ring}") { inclusive = true }
                launchSingleTop = true
            }
        },
        onCancel = { leaveCall(nav, entry) },
    )
}
