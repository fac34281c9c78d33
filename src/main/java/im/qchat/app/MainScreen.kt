package im.qchat.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import im.qchat.app.call.CallUi
import im.qchat.app.call.GroupCallUi
import im.qchat.app.lock.LocalLockAuth
import im.qchat.app.lock.LockScreen
import im.qchat.app.ui.calls.CurrentCallBar
import im.qchat.app.ui.calls.FloatingCallVideo
import im.qchat.app.ui.calls.PictureInPictureCall
import im.qchat.app.ui.calls.group.GroupCallBar
import im.qchat.app.ui.calls.group.GroupFloatingTile
import im.qchat.app.ui.calls.group.GroupPictureInPicture
import im.qchat.app.ui.components.IncognitoKeyboard
import im.qchat.app.ui.shell.SignedOutScreen

/**
 * The app's one screen: the navigation host with the call bars above it, the lock over it (never
 * over a call screen, which MainActivity decides in [showLock]), the call alone in
 * picture-in-picture and the signed-out blocker over all of it.
 */
@Composable
internal fun MainScreen(
    activity: MainActivity,
    nav: NavHostController,
    start: String,
    showLock: Boolean,
    signedOut: Boolean,
    incognitoKeyboard: Boolean,
    inPip: Boolean,
    navLifecycle: LifecycleOwner,
    barCall: CallUi?,
    barGroup: GroupCallUi?,
    onOpenCall: () -> Unit,
    onOpenGroupCall: () -> Unit,
) {
    val core = (activity.application as QChatApp).core
    val call by core.calls.state.collectAsState()
    val groupCall by core.groupCalls.state.collectAsState()
    // Everything below can read the activity's lockAuth through LocalLockAuth.
    CompositionLocalProvider(LocalLockAuth provides activity.lockAuth) {
        IncognitoKeyboard(enabled = incognitoKeyboard) {
            Column(Modifier.fillMaxSize()) {
                barCall?.let { CurrentCallBar(it, onOpenCall) }
                barGroup?.let { GroupCallBar(it, onOpenGroupCall) }
                // Screens under the lock are held at CREATED, so they pause while it shows.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    CompositionLocalProvider(LocalLifecycleOwner provides navLifecycle) {
                        AppNavContent(nav, activity, start)
                    }
                    // A call minimised to its bar floats its video over the app; a tap opens it.
                    barCall?.let { FloatingCallVideo(onOpenCall) }
                    barGroup?.let { GroupFloatingTile(it, onOpenGroupCall) }
                }
            }
        }
        // The PiP window shows only the call, drawn over the app.
        if (inPip) {
            call?.let { PictureInPictureCall(it) } ?: groupCall?.let { GroupPictureInPicture(it) }
        }
        // The signed-out blocker covers everything and takes every touch.
        if (signedOut) SignedOutScreen()
        else if (showLock) LockScreen(callLive = call != null || groupCall != null, onLeave = { activity.moveTaskToBack(true) })
    }
}
