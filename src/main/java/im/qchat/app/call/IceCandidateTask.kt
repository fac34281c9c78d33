/*
 * Collects local ICE candidates on the current session and schedules a delayed flush through the
 * manager's scope.
 */
package im.qchat.app.call

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livekit.org.webrtc.IceCandidate

// Local candidates are queued and sent in batches: a flush runs 250 ms after
// the first candidate queued while no flush is pending.
internal fun iceCandidateTask(manager: CallManager, observer: CallManager.Observer, candidate: IceCandidate) {
    if (manager.session !== observer.s) return
    observer.s.localCandidates.add("a=" + candidate.sdp)
    // A null or finished job starts a flush; otherwise new candidates join the pending batch.
    if (observer.s.flushJob?.isActive != true)
        observer.s.flushJob = manager.scope.launch {
            delay(250)
            manager.flushCandidates(observer.s)
        }
}
