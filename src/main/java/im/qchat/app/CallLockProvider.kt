/*
 * Wraps MainScreen in a composition local so its whole tree can reach the activity's lock
 * authentication. Call, navigation and lock arguments are forwarded unchanged. Reading
 * signedOutState and inPipState here subscribes this composable to them, so a change to either
 * recomposes it and sends fresh values down.
 */
package im.qchat.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController
import im.qchat.app.call.CallUi
import im.qchat.app.call.GroupCallUi
import im.qchat.app.lock.LocalLockAuth

/**
 * All arguments pass straight through to MainScreen (once called LockedAppContent), the
 * signed-out and PiP states read at their current values.
 */
@Composable
private fun CallLockProvider(
    activity: MainActivity,
    showLock: Boolean,
    barCall: CallUi,
    callState: State<CallUi>,
    nav: NavHostController,
    barGroup: GroupCallUi,
    groupCallState: State<GroupCallUi>,
    navLifecycle: LifecycleOwner,
    start: String,
    signedOutState: State<Boolean>,
    inPipState: State<Boolean>,
    incognitoKeyboard: Boolean,
    onOpenCall: () -> Unit,
    onOpenGroupCall: () -> Unit,
) {
    // Everything composed under MainScreen can read the activity's lockAuth through
    // LocalLockAuth.
    CompositionLocalProvider(LocalLockAuth provides activity.lockAuth) {
        // Named arguments keep the several same-typed Booleans (showLock, signedOut,
        // incognitoKeyboard, inPip) from being swapped by position.
        MainScreen(
            activity           = activity,
            nav                = nav,
            start              = start,
            showLock           = showLock,
            signedOut          = signedOutState.value,
            incognitoKeyboard  = incognitoKeyboard,
            inPip              = inPipState.value,
            navLifecycle       = navLifecycle,
            barCall            = barCall,
            barGroup           = barGroup,
            onOpenCall         = onOpenCall,
            onOpenGroupCall    = onOpenGroupCall,
        )
    }
}
