/*
 * Composable route for a group call in progress. GroupActiveCallRoute gets two exit callbacks: one
 * calls leaveCall directly, and the other hands the injected leaveCallUi to exitCall.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.calls.group.GroupActiveCallRoute

class AppNavGroupActiveCallRoute(
    private val nav: NavHostController,
    private val leaveCallUi: (() -> Unit) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on entry as well as nav, so a new back-stack entry produces a fresh lambda bound
        // to that entry.
        val onLeave: () -> Unit = remember(nav, entry) {
            { leaveCall(nav, entry) }
        }
        // The local copy shadows the field, so the remember key below and the captured lambda use
        // the same value.
        val leaveCallUi = this@AppNavGroupActiveCallRoute.leaveCallUi
        val onExitCall: () -> Unit = remember(leaveCallUi, nav, entry) {
            { exitCall(leaveCallUi, nav, entry) }
        }
        GroupActiveCallRoute(onLeave, onExitCall)
    }
}
