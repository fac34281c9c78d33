package im.qchat.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import im.qchat.app.ui.calls.IncomingCallRoute

/**
 * "call/incoming?accept={accept}" — inbound 1:1 call ring UI.
 *
 * Back exits the call. `accept=1` makes the screen accept on its own. On
 * [onActive] the host moves to "call/active", replacing this entry;
 * [onDone] leaves the call from this entry.
 */
@Composable
internal operator fun AppNavIncomingCallRoute.invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val exitCleanly = { exitCall(leaveCallUi, nav, entry) }
    BackHandler { exitCleanly() }
    // A missing argument or any value other than "1" leaves the accept decision to the user.
    val autoAccept = entry.arguments?.getString("accept") == "1"
    IncomingCallRoute(
        autoAccept = autoAccept,
        onActive = {
            nav.navigate("call/active") {
                // The inclusive pop removes the ring entry, so back from the active call does not
                // return to it.
                popUpTo("call/incoming?accept={accept}") { inclusive = true }
                // Keeps a repeated move from stacking a second active-call entry.
                launchSingleTop = true
            }
        },
        onDone = { leaveCall(nav, entry) },
    )
}
