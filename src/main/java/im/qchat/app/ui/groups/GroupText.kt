package im.qchat.app.ui.groups

import im.qchat.app.data.groups.GroupReadBy
import im.qchat.app.data.groups.GroupSystemLine
import im.qchat.app.data.groups.NotAddedMember
import im.qchat.app.data.groups.NotAddedReason

/** Pure strings for the group screens. Kept free of Android types so they
 *  can be verified without the framework. */
object GroupText {

  // ── Identity ────────────────────────────────────────────────────────

  /** Deterministic colour slot for an account in a group. Two people can
   *  share a slot. */
  fun colourSlot(accountId: String, slots: Int): Int {
    // A simple polynomial (×31) string hash: the same answer on every run.
    var h = 0
    // Int overflow wraps silently on long ids, so h can turn negative; the result still never
    // changes between runs.
    for (c in accountId) h = h * 31 + c.code
    // floorMod keeps the slot in 0 until slots even for a negative h, where % would give a
    // negative slot. slots must be above zero. Example: "ab" gives 97×31+98 = 3105, and
    // floorMod(3105, 8) = 1.
    return java.lang.Math.floorMod(h, slots)
  }

  // ── Membership lines — a group says what just happened, to whom, by whom

  /** Roster count in words — "5 members", "1 member". */
  fun members(n: Int): String = if (n == 1) "1 member" else "$n members"

  /**
   * One line describing something that just happened in the group — a change
   * of membership, settings, title, or someone joining through the link.
   *
   * The current user is always called "You"; everyone else is named by [name].
   */
  fun system(line: GroupSystemLine, myId: String?, name: (String) -> String): String {
    // With a null myId no id matches, so nobody is called "You".
    fun who(id: String) = if (id == myId) "You" else name(id)
    fun list(ids: List<String>) = joinNames(ids.map { who(it) })
    return when (line) {
      is GroupSystemLine.Created -> "${who(line.actor)} created the group"
      is GroupSystemLine.Added -> when {
        // Someone who added only themselves joined.
        line.accounts == listOf(line.actor) -> "${who(line.actor)} joined"
        // When you were added by someone else, say "added you" first and
        // list the others after.
        myId in line.accounts && line.actor != myId -> {
          // Empty when only you were added, giving just "X added you".
          val others = line.accounts.filter { it != myId }
          val tail = if (others.isEmpty()) "" else " and ${list(others)}"
          "${who(line.actor)} added you$tail"
        }
        else -> "${who(line.actor)} added ${list(line.accounts)}"
      }
      is GroupSystemLine.Removed -> "${who(line.actor)} removed ${list(line.accounts)}"
      is GroupSystemLine.Left -> "${who(line.account)} left"
      is GroupSystemLine.RoleChanged -> when {
        // Only a self-promotion reads as "became"; a promotion by someone else names both people.
        line.actor == line.account && line.admin -> "${who(line.account)} became an admin"
        line.admin -> "${who(line.actor)} made ${who(line.account)} an admin"
        else -> "${who(line.actor)} removed ${who(line.account)} as admin"
      }
      is GroupSystemLine.TitleChanged -> "${who(line.actor)} renamed the group to “${line.title}”"
      is GroupSystemLine.DescriptionChanged -> "${who(line.actor)} changed the group description"
      is GroupSystemLine.PhotoChanged -> "${who(line.actor)} changed the group photo"
      is GroupSystemLine.SettingsChanged -> "${who(line.actor)} changed the group settings"
      is GroupSystemLine.TimerChanged ->
        if (line.seconds == 0u) "${who(line.actor)} turned off disappearing messages"
        else "${who(line.actor)} set disappearing messages to ${timerWords(line.seconds)}"
      is GroupSystemLine.DevicesChanged ->
        "${who(line.account)}'s devices changed (account recovered)"
      is GroupSystemLine.YouWereRemoved ->
        if (line.actor == myId) "You left"
        else "${who(line.actor)} removed you"
      is GroupSystemLine.Moved -> "This group moved to a new group"
    }
  }

  // ── Who did not make the add ────────────────────────────────────────

  /** Title for the not-added notice. It names the people by label, never by
   *  account id. */
  fun notAddedTitle(people: List<NotAddedMember>): String =
    if (people.size == 1) "${people[0].label} couldn't be added"
    else "${people.size} people couldn't be added"

  /** Groups people by why they were not added, one sentence per reason. */
  fun notAddedText(people: List<NotAddedMember>): String {
    // Keeps the input order within each reason. The sentences below always run in this fixed order
    // of reasons, whatever order the people arrive in.
    fun names(r: NotAddedReason) = people.filter { it.reason == r }.map { it.label }
    val parts = mutableListOf<String>()

    val upgrade = names(NotAddedReason.NeedsUpdate)
    if (upgrade.isNotEmpty()) {
      // Verb agreement: "A needs", "A and B need".
      val v = if (upgrade.size == 1) "needs" else "need"
      parts += "${allNames(upgrade)} $v to update Q Chat to join groups. " +
        "We'll add them automatically when they update."
    }
    val waiting = names(NotAddedReason.Failed)
    if (waiting.isNotEmpty()) {
      parts += "${allNames(waiting)} couldn't be reached just now. We'll keep trying."
    }
    val blocked = names(NotAddedReason.Blocked)
    if (blocked.isNotEmpty()) {
      parts += "You blocked ${allNames(blocked)}. Unblock them first to add them."
    }
    val gone = names(NotAddedReason.NotFound)
    if (gone.isNotEmpty()) {
      val v = if (gone.size == 1) "no longer has" else "no longer have"
      parts += "${allNames(gone)} $v a Q Chat account."
    }
    // An empty input gives an empty string, because no sentence is added.
    return parts.joinToString(" ")
  }

  /** A short note under a name for why they are on the waiting list. */
  fun waitingWhy(m: NotAddedMember): String = when (m.reason) {
    NotAddedReason.NeedsUpdate -> "Needs to update Q Chat"
    NotAddedReason.Failed -> "Couldn't be reached yet"
    NotAddedReason.Blocked -> "Blocked"
    NotAddedReason.NotFound -> "Account gone"
  }

  /** Every name in a prose list: "A, B and C", never shortened. */
  fun allNames(names: List<String>): String = when (names.size) {
    // Reached only when the list is empty; callers above never pass one, since they check
    // isNotEmpty first.
    0 -> "nobody"
    1 -> names[0]
    else -> names.dropLast(1).joinToString(", ") + " and " + names.last()
  }

  /** A member list: up to three names are spelled out; past three, the first
   *  two are named and the rest are counted ("A, B and 5 others"). */
  fun joinNames(names: List<String>): String = when (names.size) {
    // Five names give "A, B and 3 others"; four give "A, B and 2 others".
    0 -> "nobody"
    1 -> names[0]
    2 -> "${names[0]} and ${names[1]}"
    3 -> "${names[0]}, ${names[1]} and ${names[2]}"
    else -> "${names[0]}, ${names[1]} and ${names.size - 2} others"
  }

  /** Who is writing, for a header line. Null means nobody is writing. */
  fun typing(names: List<String>): String? = when (names.size) {
    0 -> null
    1 -> "${names[0]} is typing…"
    2 -> "${names[0]} and ${names[1]} are typing…"
    // Past two, only the count is shown.
    else -> "${names.size} people are typing…"
  }

  /** The newest line of a chat list row, prefixed with who sent it when
   *  known. Null when there is no body to show. */
  fun lastLine(author: String?, body: String?): String? = when {
    // A blank body hides the whole line, even when the author is known.
    body.isNullOrBlank() -> null
    author.isNullOrBlank() -> body
    else -> "$author: $body"
  }

  // ── Read receipts ───────────────────────────────────────────────────

  /** "Read by 5 of 5". Null when the read state is not available.
   *  Only a count, never a name. */
  fun readBy(r: GroupReadBy): String? {
    if (!r.available) return null
    return "Read by ${r.readers.size} of ${r.of}"
  }

  // ── The add-member picker ───────────────────────────────────────────

  /** "selected / most you may pick". */
  fun pickerCounter(selected: Int, cap: Int): String = "$selected / ${maxPick(cap)}"

  /** The most you may pick, which is one fewer than the cap, never below
   *  zero. */
  fun maxPick(cap: Int): Int = (cap - 1).coerceAtLeast(0)

  /** The new-group header: the pick counter on the first step, the member count on the second. */
  fun newGroupStepLabel(step: NewGroupState.Step, count: Int, cap: Int): String = when (step) {
    NewGroupState.Step.Pick -> "1 / 2 · ${pickerCounter(count, cap)}"
    NewGroupState.Step.Details -> "2 / 2 · ${members(count + 1)}"
  }

  /** Why the picker will not take another. */
  fun capReached(cap: Int): String =
    if (cap <= 100)
      "Without an active licence, groups hold up to 100 people. Renew for 1000."
    else
      "Groups hold up to $cap people."

  // ── Notifications ───────────────────────────────────────────────────

  /**
   * The text of a group notification — `(title, body)`.
   *
   *  - The TITLE is the group's name, or "Group" when it is blank.
   *  - The BODY leads with the sender. With previews off it is only
   *    "New message"; an invitation says who invited you.
   */
  fun notification(
    groupTitle: String,
    author: String,
    preview: String?,
    previews: Boolean,
    request: Boolean,
  ): Pair<String, String> {
    val title = groupTitle.ifBlank { "Group" }
    // The order matters: an invitation still names the inviter with previews off, while an
    // ordinary message with previews off hides the sender too.
    val body = when {
      request -> "$author invited you to a group"
      !previews -> "New message"
      preview.isNullOrBlank() -> "$author: New message"
      else -> "$author: $preview"
    }
    return title to body
  }

  /** "1 week" / "8 hours" for the disappearing-messages timer. */
  fun timerWords(seconds: UInt): String = when (seconds) {
    // Exact values are matched first, so 604800 reads "1 week" rather than "7 days".
    3600u -> "1 hour"
    86_400u -> "1 day"
    604_800u -> "1 week"
    2_419_200u -> "4 weeks"
    else -> when {
      // The largest whole unit wins: 172800 gives "2 days", 7200 gives "2 hours", 5400 gives "90
      // minutes", and 1209600 gives "14 days".
      seconds % 86_400u == 0u -> "${seconds / 86_400u} days"
      seconds % 3_600u == 0u -> "${seconds / 3_600u} hours"
      seconds % 60u == 0u -> "${seconds / 60u} minutes"
      else -> "$seconds seconds"
    }
  }
}
