package im.qchat.app.ui.groups

import im.qchat.app.data.Core
import im.qchat.app.data.groups.GroupDetails
import im.qchat.app.ui.hex
import im.qchat.core.GroupSystemEvent
import im.qchat.core.Message

/** Every account a system event refers to. */
fun GroupSystemEvent.accounts(): List<ByteArray> = when (this) {
    is GroupSystemEvent.Created -> listOf(actor)
    is GroupSystemEvent.Added -> accounts + actor
    is GroupSystemEvent.Removed -> accounts + actor
    is GroupSystemEvent.Left -> listOf(account)
    is GroupSystemEvent.RoleChanged -> listOf(actor, account)
    is GroupSystemEvent.TitleChanged -> listOf(actor)
    is GroupSystemEvent.DescriptionChanged -> listOf(actor)
    is GroupSystemEvent.PhotoChanged -> listOf(actor)
    is GroupSystemEvent.SettingsChanged -> listOf(actor)
    is GroupSystemEvent.TimerChanged -> listOf(actor)
    is GroupSystemEvent.DevicesChanged -> listOf(account)
    is GroupSystemEvent.YouWereRemoved -> listOf(actor)
    is GroupSystemEvent.Moved -> emptyList()
}

/**
 * Builds the display cast for a group screen: the known people, the group's members, and every
 * other non-zero account referenced by incoming message authors, system events and reply quotes,
 * fetched in a single profiles call. A failed fetch leaves those accounts unresolved.
 */
internal suspend fun groupPeople(
    core: Core,
    g: GroupDetails?,
    messages: List<Message>,
    known: Map<String, GroupPerson>,
): Map<String, GroupPerson> {
    // Copied so the caller's map is never mutated; group members below overwrite any known entry
    // with the same key.
    val out = HashMap(known)
    g?.members?.forEach { mb ->
        val key = mb.accountId
        out[key] = GroupPerson(if (mb.isMe) "You" else (mb.displayName ?: mb.handle ?: "Unknown"),
            mb.avatarPath, mb.badge, mb.official)
    }
    // Insertion-ordered and keyed by hex, so each account is requested at most once, in first-seen
    // order.
    val missing = LinkedHashMap<String, ByteArray>()
    for (m in messages) {
        // An outgoing message's author is the local account, so it is not collected.
        val referenced = (if (m.outgoing) emptyList() else listOf(m.author)) +
            (m.system?.accounts() ?: emptyList()) +
            listOfNotNull(m.quote?.author)
        for (raw in referenced) {
            val key = raw.hex()
            // Already-resolved or already-queued accounts are skipped.
            if (key in out || key in missing) continue
            if (raw.all { it == 0.toByte() }) continue
            missing[key] = raw
        }
    }
    // Called only when something is missing. A thrown failure becomes null, leaving those accounts
    // absent from the result. The fallback name uses the first 6 hex chars, i.e. 3 bytes.
    if (missing.isNotEmpty()) runCatching { core.client.profiles(missing.values.toList()) }
        .getOrNull()?.forEach { p ->
            out[p.accountId.hex()] = GroupPerson(p.displayName
                ?: p.name?.let { "@$it" }
                ?: "Unknown · ${p.accountId.hex().take(6)}",
                p.avatarPath, p.badge, p.official)
        }
    return out
}
