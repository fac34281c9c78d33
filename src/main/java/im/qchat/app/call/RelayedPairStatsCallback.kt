/*
 * Checks a WebRTC stats report to see whether the call's active ICE candidate pair uses a relay
 * candidate on either end. It resumes the waiting coroutine with true or false, or with null when
 * no active pair can be found.
 */
package im.qchat.app.call

import kotlinx.coroutines.CancellableContinuation
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import kotlin.coroutines.resume

private class RelayedPairStatsCallback(
    continuation: CancellableContinuation<Boolean?>,
) : RTCStatsCollectorCallback {

    private val cont = continuation

    override fun onStatsDelivered(report: RTCStatsReport) {
        // The transport entry's selectedCandidatePairId is the key of the active pair in statsMap;
        // a value that is not a String counts as absent.
        val selected = report.statsMap.values
            .firstOrNull { it.type == "transport" }
            ?.members
            ?.get("selectedCandidatePairId") as? String

        // Fall back to the nominated, succeeded pair when the transport names none.
        val pair = selected
            ?.let { report.statsMap[it] }
            ?: report.statsMap.values.firstOrNull { stats ->
                stats.type == "candidate-pair" &&
                    stats.members["nominated"] == true &&
                    stats.members["state"] == "succeeded"
            }

        val result = if (pair == null) {
            null
        } else {
            // A missing ID or unknown candidate gives false, so a pair is relayed only if one end
            // is known to be a relay.
            fun relay(id: String?): Boolean =
                report.statsMap[id]?.members?.get("candidateType") == "relay"
            relay(pair.members["localCandidateId"] as? String) ||
                relay(pair.members["remoteCandidateId"] as? String)
        }

        // The report is dropped if the waiting coroutine was cancelled or already resumed.
        if (cont.isActive) cont.resume(result)
    }
}
