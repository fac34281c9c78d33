/*
 * Suspending helper that pairs an optional call and group-call state into one Pair.
 */
package im.qchat.app

import im.qchat.app.call.CallUi
import im.qchat.app.call.GroupCallUi

private suspend fun callAndGroup(
    call: CallUi?,
    group: GroupCallUi?,
) = call to group
