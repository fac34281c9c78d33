package im.qchat.app.call

import im.qchat.core.CallEndReason
import im.qchat.core.GroupCallRecord
import im.qchat.core.RingStop
import java.util.Locale

/**
 * Group call logic. Free of Android references so it unit-tests pure on the JVM.
 */

/**
 * Most people who can join a call on [tier]: 25 on Pro, 100 on Business or
 * Elite, otherwise 8.
 */
fun callCapForTier(tier: String?): Int =
    when (tier?.trim()?.lowercase(Locale.ROOT)) {
        "pro" -> 25
        "business", "elite" -> 100
        else -> 8
    }

/** Display name of [tier] with its first letter capitalised; null when there is none or it is free. */
fun planName(tier: String?): String? =
    when (val t = tier?.trim()?.lowercase(Locale.ROOT)) {
        // A whitespace-only tier trims to "" and counts as no plan.
        null, "", "free" -> null
        else -> t.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

/** Groups larger than this don't ring. */
const val RING_MAX_MEMBERS = 32

/** Ring everyone unless the group has more than [RING_MAX_MEMBERS] members. */
fun ringAllowed(memberCount: Int): Boolean = memberCount <= RING_MAX_MEMBERS

fun startSheetText(memberCount: Int, video: Boolean, tier: String?): StartSheetText {
    val cap = callCapForTier(tier)
    // A member count equal to the cap is not over it, so no cap line is shown.
    val overCap = memberCount > cap
    // Cap explanation names the user's plan when there is one. Silent when under cap.
    val plan = planName(tier)
    val capLine = when {
        // The upgrade hint appears only when the cap is below 100. For tier "pro" with 30 members:
        // "Up to 25 people can join this call (your Pro plan). Upgrade for up to 100."
        overCap && plan != null ->
            "Up to $cap people can join this call (your $plan plan)." +
                if (cap < 100) " Upgrade for up to 100." else ""
        // Reached when planName gives null, that is for a free, blank or missing tier, which all
        // have the cap of 8.
        overCap -> "Up to $cap people can join this call. Renew your licence for up to 100."
        else -> null
    }
    val title = if (video) "Start video call" else "Start group call"
    // Ringing stops above 32 members: a group of 32 rings and a group of 33 does not.
    return if (ringAllowed(memberCount)) {
        StartSheetText(
            title,
            "Everyone's phone rings, like a call.",
            "Ring everyone",
            "Start quietly",
            capLine,
            true,
        )
    } else {
        // Too large to ring: no quiet option and no subset row.
        StartSheetText(
            title,
            "This group won't ring; members get a notice.",
            "Start call",
            null,
            capLine,
            false,
        )
    }
}

/** Most tiles the grid shows at once. */
const val MAX_TILES = 16

/**
 * Pick a grid shape for [tileCount] tiles. Honors the fixed 16-tile cap (4×4).
 * [wide] swaps the 1×2 two-tile layout for the side-by-side 2×1.
 */
fun gridFor(tileCount: Int, wide: Boolean = false): Grid = when {
    // Zero or negative counts still get a single cell.
    tileCount <= 1 -> Grid(1, 1)
    tileCount == 2 -> if (wide) Grid(2, 1) else Grid(1, 2)
    // Other counts land in the smallest containing square.
    tileCount <= 4 -> Grid(2, 2)
    // Every count above 9, including counts past MAX_TILES, gets the 4×4 grid.
    tileCount <= 9 -> Grid(3, 3)
    else -> Grid(4, 4)
}

/**
 * The (shown, hidden) tile counts: up to [MAX_TILES] all are shown; beyond that
 * `MAX_TILES - 1` are shown and the rest are counted as hidden.
 */
fun visibleTiles(total: Int): Pair<Int, Int> =
    if (total <= MAX_TILES) total to 0 else (MAX_TILES - 1) to total - (MAX_TILES - 1)

/** Default view: grid for small groups, speaker for larger ones. */
fun defaultViewMode(tileCount: Int): ViewMode = if (tileCount <= 9) ViewMode.Grid else ViewMode.Speaker

const val LOCAL_TILE = "local"
const val RECENT_SPEAKER_MS = 10_000L

/**
 * Order tiles for display: pinned first, then anyone who spoke within the recent
 * window, then video on, then join order. The local tile is excluded and appended
 * separately (it is not subject to the pin/speaker policy). Pure for tests.
 */
fun orderTiles(tiles: List<CallTile>, pinned: String?, nowMs: Long, includeLocal: Boolean = true): List<CallTile> {
    val remote = tiles.filter { !it.local }
    val ordered = remote.sortedWith(
        compareBy<CallTile>({ if (it.id == pinned) 0 else 1 }) // pinned first
            .thenBy { if (it.lastSpokeMs > 0 && nowMs - it.lastSpokeMs <= RECENT_SPEAKER_MS) 0 else 1 } // recent speaker
            .thenBy { if (it.video && !it.blocked) 0 else 1 } // video on
            .thenBy { it.joinOrder }, // join order
    )
    // The local tiles go last, in their input order, no matter who is pinned or speaking. With
    // includeLocal false they are left out entirely.
    return if (includeLocal) ordered + tiles.filter { it.local } else ordered
}

/**
 * The spotlight tile: the pinned tile, else the active speaker's, else the
 * earliest joiner, among REMOTE tiles, or else the first tile. Pure for tests.
 */
fun spotlightTile(tiles: List<CallTile>, pinned: String?, activeSpeaker: String?): CallTile? {
    val remote = tiles.filterNot { it.local }
    // Falls back to tiles.firstOrNull() only when there are no remote tiles. It then returns a
    // local tile, or null for an empty list.
    return remote.firstOrNull { it.id == pinned }
        ?: remote.firstOrNull { it.id == activeSpeaker }
        ?: remote.minByOrNull { it.joinOrder }
        ?: tiles.firstOrNull()
}

/** The status line for a stopped ring. Null = no line (answered/declined). */
fun ringStopText(why: RingStop): String? = when (why) {
    RingStop.ENDED -> "Call ended"
    RingStop.DECLINED_ELSEWHERE -> "Declined on another device"
    RingStop.ANSWERED_ELSEWHERE -> "Answered on another device"
    RingStop.TIMEOUT -> "Missed group call"
    RingStop.DECLINED, RingStop.ANSWERED -> null
}

/** A human line for why the local user left an in-progress call. Pure for tests. */
fun leftReasonText(reason: CallEndReason, cap: Int): String = when (reason) {
    CallEndReason.HANGUP -> "Call ended"
    CallEndReason.REMOVED -> "You were removed from the call"
    CallEndReason.VERIFY_FAILED -> "Couldn't verify a participant"
    CallEndReason.JOIN_FAILED -> "Couldn't join the call"
    CallEndReason.FULL -> "This call is full ($cap people)"
    CallEndReason.MEDIA_LOST -> "Connection lost"
}

/** True when this state holds the call `id`. */
private fun GroupCallCore?.isMine(id: String) = this != null &&
    this.callId == id

/** Move to `Ended` with [text]; null when there is no state or no text. */
private fun GroupCallCore?.ended(text: String?) = if (text != null && this != null) {
    copy(phase = GroupPhase.Ended, endReason = text)
} else {
    null
}

/** One core transition. Pure for tests. */
fun reduceGroupCall(state: GroupCallCore?, action: GroupCallAction, cap: Int = 8): GroupCallCore? =
    when (action) {
        is GroupCallAction.StartTapped -> {
            if (state == null || state.phase == GroupPhase.Ended) {
                // callId stays null until Started or Joined supplies it.
                GroupCallCore(GroupPhase.Starting, action.groupId, null, action.video, true)
            } else {
                // A start tap during a live or ringing session leaves it untouched.
                state
            }
        }
        is GroupCallAction.Started -> {
            // Apply the id only to our own starting call for the same group
            // that has no id yet; otherwise keep the state unchanged.
            if (state == null || state.phase != GroupPhase.Starting ||
                state.groupId != action.groupId || state.callId != null
            ) {
                state
            } else {
                state.copy(callId = action.callId)
            }
        }
        is GroupCallAction.Ringing -> {
            // A live session ignores an incoming ring.
            if (state == null || state.phase == GroupPhase.Ended) {
                // An incoming ring replaces an Ended core but no live one.
                GroupCallCore(GroupPhase.Ringing, action.groupId, action.callId, action.video, false, action.caller)
            } else {
                state
            }
        }
        is GroupCallAction.RingingStopped -> {
            // isMine already returned false for a null state, so the non-null assertion holds.
            if (state.isMine(action.callId) && state!!.phase == GroupPhase.Ringing) {
                if (action.why == RingStop.ANSWERED) {
                    state.copy(phase = GroupPhase.Joining)
                } else {
                    // DECLINED and ANSWERED have no status text, so ended() returns null here and
                    // a plain decline clears the state instead of showing Ended. ANSWERED never
                    // reaches this branch because of the check above.
                    state.ended(ringStopText(action.why))
                }
            } else {
                state
            }
        }
        is GroupCallAction.JoinTapped ->
            // Two shapes: a cold tap on a visible ongoing call (a fresh core),
            // or the answer of our own ringing call.
            if (state == null || state.phase == GroupPhase.Ended) {
                GroupCallCore(GroupPhase.Joining, action.groupId, action.callId, action.video)
            } else if (state.phase == GroupPhase.Ringing && state.callId == action.callId) {
                state.copy(phase = GroupPhase.Joining)
            } else {
                state
            }
        is GroupCallAction.Joined ->
            if (state == null || state.phase == GroupPhase.Ended) {
                state
            } else if (state.phase == GroupPhase.Starting && state.callId == null) {
                state.copy(phase = GroupPhase.Joining, callId = action.callId)
            } else if (state.isMine(action.callId) &&
                (state.phase == GroupPhase.Starting || state.phase == GroupPhase.Ringing)
            ) {
                state.copy(phase = GroupPhase.Joining)
            } else {
                state
            }
        GroupCallAction.MediaConnected ->
            when (state?.phase) {
                GroupPhase.Joining -> state.copy(phase = GroupPhase.InCall)
                // Coming back from a transport drop lands straight in InCall.
                GroupPhase.Reconnecting -> state.copy(phase = GroupPhase.InCall)
                else -> state
            }
        GroupCallAction.MediaReconnecting ->
            // Only a live (InCall) call can be marked reconnecting.
            if (state?.phase == GroupPhase.InCall) state.copy(phase = GroupPhase.Reconnecting) else state
        GroupCallAction.MediaReconnected ->
            if (state?.phase == GroupPhase.Reconnecting) state.copy(phase = GroupPhase.InCall) else state
        is GroupCallAction.Left ->
            if (state != null && state.phase != GroupPhase.Ended && state.isMine(action.callId)) {
                // cap is used only for the FULL text. Its default of 8 matches the cap of the base
                // tier.
                state.ended(leftReasonText(action.reason, cap))
            } else {
                state
            }
        is GroupCallAction.CallEnded ->
            if (state != null && state.phase != GroupPhase.Ended && state.isMine(action.callId)) {
                // An ended RING was never joined: say so instead of "Call ended".
                val text = if (state.phase == GroupPhase.Ringing) "Missed group call" else "Call ended"
                // The text is never null here, so this always lands in Ended and never clears the
                // state.
                state.ended(text)
            } else {
                state
            }
        is GroupCallAction.Failed ->
            if (state?.phase == GroupPhase.Starting) state.ended(action.text) else state
        // Only an Ended core is dropped. Clearing a live call is a no-op.
        GroupCallAction.Cleared ->
            if (state?.phase == GroupPhase.Ended) null else state
    }

/** The header line under the group name. */
fun groupCallStatus(phase: GroupPhase, remotes: Int, elapsed: String, endReason: String?): String = when (phase) {
    GroupPhase.Starting, GroupPhase.Ringing, GroupPhase.Joining -> "Connecting…"
    GroupPhase.Reconnecting -> "Reconnecting…"
    // InCall with no remote participants shows a waiting line instead of the clock.
    GroupPhase.InCall -> if (remotes == 0) "Waiting for others…" else elapsed
    GroupPhase.Ended -> endReason ?: "Call ended"
}

/** The grid's join/leave lines; entries with an empty name are skipped. */
fun participantNotices(before: Map<String, String>, after: Map<String, String>): List<String> = after
    .filterValues { it.isNotEmpty() }
    .filterKeys { it !in before }
    .map { (_, name) -> "$name joined" } +
    before
        .filterValues { it.isNotEmpty() }
        .filterKeys { it !in after }
        .map { (_, name) -> "$name left" }

/** Whole-hour durations in bare hours, not minutes. */
fun groupCallDuration(secs: Int): String {
    // Integer division drops the seconds: 59 gives "<1 min", 3600 gives "1 h" and 3720 gives "1 h
    // 2 min".
    val min = secs / 60
    return when {
        min < 1 -> "<1 min"
        min < 60 -> "$min min"
        min % 60 == 0 -> "${min / 60} h"
        else -> "${min / 60} h ${min % 60} min"
    }
}

/** Call-log / chat-timeline text for a group-call record. Pure for tests. */
fun groupCallRowText(r: GroupCallRecord): String {
    val kind = if (r.video) "Group video call" else "Group call"
    if (!r.joined) {
        return when {
            // An unjoined outgoing call shows its plain kind, never "Missed".
            r.outgoing -> kind
            r.video -> "Missed group video call"
            else -> "Missed group call"
        }
    }
    val people = r.participants.toInt()
    // A count of one or fewer people is omitted. A joined video call of 125 s with 3 people reads
    // "Group video call · 2 min · 3 people".
    val who = if (people > 1) " \u00b7 $people people" else ""
    return "$kind \u00b7 ${groupCallDuration(r.durationSecs.toInt())}$who"
}

/** The in-chat banner copy. Pure for tests. */
fun groupCallBannerText(participants: Int, video: Boolean, inCall: Boolean): String = when {
    inCall -> "You're in this call \u00b7 Open"
    video -> "Video call in progress \u00b7 $participants \u00b7 Join"
    else -> "Call in progress \u00b7 $participants \u00b7 Join"
}

/** Seconds to a call clock: `MM:SS`, rolling to `H:MM:SS` past an hour. Pure for tests. */
fun callClock(seconds: Int): String {
    // Negative input shows as 00:00.
    val s = seconds.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    // Hours are not zero-padded: 65 gives "01:05" and 3725 gives "1:02:05".
    return if (h > 0) {
        "%d:%02d:%02d".format(h, m, sec)
    } else {
        "%02d:%02d".format(m, sec)
    }
}
