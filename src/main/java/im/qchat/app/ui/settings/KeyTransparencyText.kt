/*
 * Turns a KtStatus and its KtProblem list into the user-facing key transparency strings: a
 * one-line summary, a mode explanation, an optional stale line, and a title and guidance for each
 * problem. Every time shown goes through ago, and the published head time is converted from
 * seconds to milliseconds first. Problems are matched on their kind string, and unlisted kinds get
 * generic wording.
 */
package im.qchat.app.ui.settings

import im.qchat.core.KtProblem
import im.qchat.core.KtStatus

/**
 * Durations in milliseconds, matching the difference of two epoch-millisecond times that ago works
 * on.
 */
private const val MINUTE = 60_000L
private const val HOUR = 60 * MINUTE
private const val DAY = 24 * HOUR

object KeyTransparencyText {
  const val TITLE = "Key transparency"

  /** The plain-language explanation of key transparency. */
  const val EXPLAIN =
    "Q Chat publishes a signed record of every account's keys. Independent auditors check that the record is never rewritten, and your app checks that the keys it uses for your contacts match it — and that nobody added a key or device to your own account without you. If the server ever handed out a fake key, this is how you'd find out."

  /** Relative time, such as "5 min ago". */
  fun ago(at: Long, now: Long = System.currentTimeMillis()): String {
    // A time in the future gives a negative difference, clamped to zero so it reads "just now";
    // e.g. 7,500,000 ms is under a day and gives 7,500,000 / 3,600,000 = 2, "2 h ago".
    val d = (now - at).coerceAtLeast(0L)
    return when {
      d < MINUTE -> "just now"
      d < HOUR -> "${d / MINUTE} min ago"
      d < DAY -> "${d / HOUR} h ago"
      else -> if (d / DAY == 1L) "1 day ago" else "${d / DAY} days ago"
    }
  }

  /**
   * Checks run in priority order: a missing status, then an unconfigured one, then any problem, so
   * a problem shows even when the server has not enabled the feature.
   */
  fun summary(s: KtStatus?, now: Long = System.currentTimeMillis()): String {
    if (s == null) return "Loading…"
    if (!s.configured) return "Off"
    if (s.problems.isNotEmpty()) return "Problem found"
    if (!s.serverEnabled) return "Not available on this server yet"
    val mode = if (s.enforce) "Protecting" else "Watching"
    // The self-check time is in ms, the published head time in seconds.
    val last = when {
      s.lastSelfCheck > 0u -> s.lastSelfCheck.toLong()
      // For example, a head time of 5 seconds becomes 5,000 ms; zero in both fields leaves last at
      // 0, which reads as not checked yet.
      s.headPublished > 0u -> (s.headPublished * 1000u).toLong()
      else -> 0L
    }
    return if (last > 0) "$mode · last checked ${ago(last, now)}" else "$mode · not checked yet"
  }

  /**
   * A null status makes the comparison null == true, which is false, so nothing alarms while
   * loading.
   */
  fun alarming(s: KtStatus?): Boolean = s?.configured == true && s.problems.isNotEmpty()

  fun modeText(s: KtStatus): String = when {
    !s.configured -> "This build of the app doesn't check the key directory."
    !s.serverEnabled -> "The server doesn't publish its key directory yet. Nothing changes for your chats."
    s.enforce -> "If a contact's keys don't match the directory, sending to them stops until you verify their safety number in person."
    else -> "Watching: your app checks keys and tells you about problems, but never blocks a chat."
  }

  /** The stale line when the directory is stale; null otherwise. */
  fun staleText(s: KtStatus): String? =
    if (s.configured && s.stale && s.headPublished > 0u)
      "The key directory hasn't updated since ${ago((s.headPublished * 1000u).toLong())}. Chats continue."
    else null

  fun problemTitle(p: KtProblem): String = when (p.kind) {
    "own_key_changed", "unknown_device_list" -> "Your account's keys changed on the server without your device"
    "split_view" -> "The key directory can't be trusted right now"
    "rollback" -> "The key directory went back in time"
    "contact_mismatch" -> "Couldn't verify a contact's keys"
    else -> "The key directory sent something that doesn't check out"
  }

  fun guidance(p: KtProblem): String = when (p.kind) {
    "own_key_changed", "unknown_device_list" ->
      "Someone may be impersonating your account. Check Settings → Devices and remove any device you don't recognise, ask your contacts to verify your safety number in person, and keep the proof: it shows exactly what the server published."
    "split_view" ->
      "The server showed two different versions of its key directory. Verify important contacts in person and share the proof with us or an auditor."
    "rollback" ->
      "The server answered with an older directory than one your app already checked. Your app keeps using the newer one."
    "contact_mismatch" ->
      "The server handed out keys for this contact that its own directory doesn't show. Verify their safety number in person before sharing anything sensitive."
    else -> "Your app ignored it and keeps using the last directory that checked out."
  }

  /**
   * With no problems it returns null; otherwise the first problem on the user's own account wins
   * over the first in the list.
   */
  fun banner(problems: List<KtProblem>): String? =
    problems.takeIf { it.isNotEmpty() }?.let { (it.firstOrNull { p -> p.ownAccount } ?: it.first()).let(::problemTitle) }
}
