/*
 * Wraps a tap on a group call row as a no-argument callback. It hands the stored call navigation,
 * the core, the context and the call UI states to groupCallTap. It also passes the video flag
 * taken from the row's record.
 */
package im.qchat.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import im.qchat.app.call.GroupCallUi
import im.qchat.app.data.Core
import im.qchat.core.GroupCallInfo

/** Handles a tap on a group call row, passing along whether that call used video. */
internal class GroupCallTapAction(
    private val row: ConvRow,
    private val groupCall: GroupCallNav?,
    private val inThisCall: Boolean,
    private val runningHere: GroupCallInfo?,
    private val core: Core,
    private val context: Context,
    private val myGroupCallState: State<GroupCallUi?>,
    private val callSheetState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The row must be a ConvRow.GroupCall: the unchecked cast throws ClassCastException for
        // any other row kind. The video argument is read from that row's r record at tap time, not
        // at construction.
        groupCallTap(
            groupCall, inThisCall, runningHere, core, context, myGroupCallState, callSheetState,
            (row as ConvRow.GroupCall).r.video,
        )
    }
}
