/*
 * Derives the activity's live and ringing call flags from the current call and group-call state,
 * then updates the window flags, including keep-screen-on.
 */
package im.qchat.app

import android.view.WindowManager
import im.qchat.app.call.CallPhase
import im.qchat.app.call.CallUi
import im.qchat.app.call.GroupCallUi
import im.qchat.app.call.GroupPhase

internal fun MainActivity.applyCallWindow(
    call: CallUi?,
    group: GroupCallUi?,
) {
    // Live means a call that is not Ended, or a group call reporting live; both null gives false.
    callUiLive = (call != null && call.phase != CallPhase.Ended) ||
        (group != null && group.live)
    // Only an incoming call or a ringing group call counts as ringing.
    callUiRinging = call?.phase == CallPhase.Incoming ||
        group?.phase == GroupPhase.Ringing
    applyCallWindowFlags()
    // Keep the screen on during active video calls (1:1 and group).
    val video = (call != null && call.phase != CallPhase.Ended && call.video) ||
        (group != null && group.live && group.anyVideo)
    // The flag is cleared as soon as no live call has video.
    if (video) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
