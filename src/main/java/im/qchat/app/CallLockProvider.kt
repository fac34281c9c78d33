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
 * All arguments pass straight through to LockedAppContent, with start becoming startDestination.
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
) {
    // Everything composed under LockedAppContent can read the activity's lockAuth through
    // LocalLockAuth.
    CompositionLocalProvider(LocalLockAuth provides activity.lockAuth) {
        LockedAppContent(
            activity           = activity,
            showLock           = showLock,
            call               = barCall,
            callState          = callState,
            nav                = nav,
            groupCall          = barGroup,
            groupCallState     = groupCallState,
            navLifecycle       = navLifecycle,
            startDestination   = start,
            signedOutState     = signedOutState,
            inPipState         = inPipState,
        )
    }
}
