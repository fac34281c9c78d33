// Stand-in for the native core library "qchat": a client's groups (members, roles, settings, invite links,
// join requests, receipts) and group calls, kept by the simulated Server and seen through each client.
package im.qchat.standin

import im.qchat.core.*

/** A group's member cap from its creator's licence tier, read as the app's GroupLimits reads it: 100 free, 1000 paid. */
internal fun groupCap(tier: String) = if (tier.trim().lowercase() in setOf("", "free")) 100u else 1000u
internal const val CALL_CAP = 100u

internal fun Client.serverGroup(gid: ByteArray) = Server.groups[gid.hx()] ?: throw QException.NotFound()

internal fun Client.groupInfo(gid: ByteArray): GroupInfo? {
    val mine = me()
    val gl = db.groups[gid.hx()] ?: return null
    val g = Server.groups[gid.hx()] ?: return null
    val me = g.members[mine.hx()]
    val admin = me?.role == GroupRole.ADMIN
    fun may(a: GroupAccess) = me != null && (a == GroupAccess.ALL || admin)
    val members = g.members.values.map { m ->
        val a = Server.accounts[m.id.hx()]
        GroupMember(m.id, m.id.contentEquals(mine), m.role, a?.devices?.keys?.map { it.toUShort() }.orEmpty(), m.addedBy,
            m.joinedAt.toULong(), a?.username, a?.name, a?.avatarPath, null, false)
    }
    return GroupInfo(g.id, g.title, g.description, g.avatarPath, g.settings, g.cap, g.members.size.toUInt(), members,
        me?.role, may(g.settings.editInfo), may(g.settings.addMembers), may(g.settings.send), true,
        if (me == null && gl.state == GroupState.ACTIVE) GroupState.LEFT else gl.state, GroupProblem.NONE, gl.accepted,
        gl.inviter, gl.joinedAt.toULong(), null, emptyList())
}

/** A change everyone in the group sees as a system line; [also] are former members who must see it too. */
internal fun Client.announce(g: Server.Group, ev: GroupSystemEvent, also: List<ByteArray> = emptyList()) {
    val mine = me()
    val env = Client.Env("${mine.hx()}-${randomBytes(8).hx()}", mine, now(), MessageKind.SYSTEM, "",
        null, null, null, emptyList(), false, false, 0u, ev)
    val conv = ConversationId.Group(g.id)
    val to = g.members.values.map { it.id } + also
    for (t in to) Server.post(t) { c -> if (c.db.groups.containsKey(g.id.hx())) { c.receive(env, conv, sync = c.db.account!!.contentEquals(mine)); c.emit(QEvent.GroupUpdated(g.id)) } }
}

private fun Client.requireAdmin(g: Server.Group) {
    if (g.members[me().hx()]?.role != GroupRole.ADMIN) throw QException.NotAllowed()
}

private fun Client.requireAccess(g: Server.Group, a: GroupAccess) {
    val m = g.members[me().hx()] ?: throw QException.NotAllowed()
    if (a == GroupAccess.ADMINS && m.role != GroupRole.ADMIN) throw QException.NotAllowed()
}

/** Refuses, before anything changes, when [ids] would take the group past its cap. */
private fun roomFor(g: Server.Group, ids: List<ByteArray>) {
    val fresh = ids.distinctBy { it.hx() }.count { Server.account(it) != null && !g.members.containsKey(it.hx()) }
    if (g.members.size + fresh > g.cap.toInt()) throw QException.GroupFull(g.cap)
}

/** Puts [ids] into the group; the ones that cannot be added come back. Past the group's cap none is added. */
private fun Client.admit(g: Server.Group, ids: List<ByteArray>, by: ByteArray, accepted: Boolean): List<NotAddedMember> {
    roomFor(g, ids)
    val notAdded = ArrayList<NotAddedMember>()
    for (id in ids.distinctBy { it.hx() }) {
        val a = Server.account(id)
        if (a == null) { notAdded += NotAddedMember(id, null, null, NotAddedReason.NOT_FOUND, false); continue }
        if (g.members.containsKey(id.hx())) continue
        if (Server.databases.values.any { it.account?.contentEquals(id) == true && it.peers[by.hx()]?.blocked == true }) {
            notAdded += NotAddedMember(id, a.username, a.name, NotAddedReason.BLOCKED, false); continue
        }
        g.members[id.hx()] = Server.Member(id, GroupRole.MEMBER, by, now())
        g.requests.remove(id.hx())
        Server.post(id) { c ->
            c.db.groups[g.id.hx()] = GroupLocal(g.id).also { it.accepted = accepted || c.db.peers[by.hx()]?.accepted == true; it.inviter = by }
            c.emit(QEvent.GroupJoined(g.id))
        }
    }
    return notAdded
}

internal fun Client.createGroup(n: NewGroup): GroupCreated {
    val mine = me()
    if (n.title.isBlank()) throw QException.Invalid("a group needs a title")
    val g = Server.Group(randomBytes(32), n.title.trim(), n.description, n.avatarPath?.let { copyIn(it, "group") }, n.settings, groupCap(license().tier))
    g.members[mine.hx()] = Server.Member(mine, GroupRole.ADMIN, mine, now())
    roomFor(g, n.members)
    Server.groups[g.id.hx()] = g
    db.groups[g.id.hx()] = GroupLocal(g.id)
    emit(QEvent.GroupJoined(g.id))
    Server.post(mine, deviceKey) { c -> c.db.groups[g.id.hx()] = GroupLocal(g.id); c.emit(QEvent.GroupJoined(g.id)) }
    announce(g, GroupSystemEvent.Created(mine))
    val notAdded = admit(g, n.members.filter { !it.contentEquals(mine) }, mine, false)
    val added = g.members.values.map { it.id }.filter { !it.contentEquals(mine) }
    if (added.isNotEmpty()) announce(g, GroupSystemEvent.Added(mine, added))
    return GroupCreated(groupInfo(g.id)!!, notAdded)
}

internal fun Client.addGroupMembers(gid: ByteArray, ids: List<ByteArray>): List<NotAddedMember> {
    val g = serverGroup(gid); requireAccess(g, g.settings.addMembers)
    val before = g.members.keys.toSet()
    val notAdded = admit(g, ids, me(), false)
    val added = g.members.values.filter { it.id.hx() !in before }.map { it.id }
    if (added.isNotEmpty()) announce(g, GroupSystemEvent.Added(me(), added))
    return notAdded
}

internal fun Client.removeGroupMembers(gid: ByteArray, ids: List<ByteArray>) {
    val g = serverGroup(gid); requireAdmin(g)
    val gone = ids.filter { g.members.remove(it.hx()) != null }
    if (gone.isEmpty()) return
    announce(g, GroupSystemEvent.Removed(me(), gone))
    val by = me()
    for (id in gone) Server.post(id) { c ->
        c.db.groups[gid.hx()]?.state = GroupState.REMOVED
        c.receive(Client.Env("${by.hx()}-${randomBytes(8).hx()}", by, now(), MessageKind.SYSTEM, "", null, null, null, emptyList(),
            false, false, 0u, GroupSystemEvent.YouWereRemoved(by)), ConversationId.Group(gid), sync = false)
        c.emit(QEvent.GroupRemoved(gid))
    }
}

internal fun Client.leaveGroup(gid: ByteArray) {
    val mine = me(); val g = serverGroup(gid)
    if (g.members.remove(mine.hx()) == null) throw QException.NotAllowed()
    // A group never stays without an admin: the longest-standing member takes over.
    if (g.members.isNotEmpty() && g.members.values.none { it.role == GroupRole.ADMIN }) g.members.values.first().role = GroupRole.ADMIN
    announce(g, GroupSystemEvent.Left(mine))
    Server.post(mine) { c -> c.db.groups[gid.hx()]?.state = GroupState.LEFT; c.emit(QEvent.GroupUpdated(gid)) }
}

internal fun Client.setGroupAdmin(gid: ByteArray, account: ByteArray, admin: Boolean) {
    val g = serverGroup(gid); requireAdmin(g)
    val m = g.members[account.hx()] ?: throw QException.NotFound()
    m.role = if (admin) GroupRole.ADMIN else GroupRole.MEMBER
    if (g.members.values.none { it.role == GroupRole.ADMIN }) { m.role = GroupRole.ADMIN; throw QException.NotAllowed() }
    announce(g, GroupSystemEvent.RoleChanged(me(), account, admin))
}

internal fun Client.editGroupInfo(gid: ByteArray, title: String?, description: String?) {
    val g = serverGroup(gid); requireAccess(g, g.settings.editInfo)
    if (title != null && title.isNotBlank() && title.trim() != g.title) { g.title = title.trim(); announce(g, GroupSystemEvent.TitleChanged(me(), g.title)) }
    if (description != null && description != g.description) { g.description = description; announce(g, GroupSystemEvent.DescriptionChanged(me())) }
}

internal fun Client.setGroupPhoto(gid: ByteArray, path: String?) {
    val g = serverGroup(gid); requireAccess(g, g.settings.editInfo)
    g.avatarPath = path?.let { copyIn(it, "group") }
    announce(g, GroupSystemEvent.PhotoChanged(me()))
}

internal fun Client.setGroupSettings(gid: ByteArray, s: GroupSettings) {
    val g = serverGroup(gid); requireAdmin(g)
    val timer = s.expireTimer != g.settings.expireTimer
    g.settings = s
    announce(g, if (timer) GroupSystemEvent.TimerChanged(me(), s.expireTimer) else GroupSystemEvent.SettingsChanged(me()))
}

internal fun Client.respondGroupRequest(gid: ByteArray, action: GroupRequestAction) {
    me()
    val gl = db.groups[gid.hx()] ?: throw QException.NotFound()
    when (action) {
        GroupRequestAction.JOIN -> { gl.accepted = true; gl.inviter?.let { peer(it).accepted = true } }
        GroupRequestAction.DELETE, GroupRequestAction.BLOCK -> {
            val g = Server.groups[gid.hx()]
            // An admin's delete removes the group for everyone; an invitation's delete or block only leaves it.
            if (action == GroupRequestAction.DELETE && gl.accepted && g?.members?.get(me().hx())?.role == GroupRole.ADMIN) {
                Server.groups.remove(gid.hx())
                for (m in g.members.values) Server.post(m.id, deviceKey) { c -> c.dropGroup(gid) }
            } else if (g?.members?.containsKey(me().hx()) == true) leaveGroup(gid)
            if (action == GroupRequestAction.BLOCK) gl.inviter?.let { peer(it).blocked = true }
            return dropGroup(gid)
        }
    }
    emit(QEvent.GroupUpdated(gid))
}

/** A deleted group's chat goes from this device's list with its messages, as a deleted 1:1 chat's do. */
internal fun Client.dropGroup(gid: ByteArray) {
    db.groups.remove(gid.hx())
    db.msgs.values.filter { it.groupId?.contentEquals(gid) == true }.forEach { db.msgs.remove(it.id); db.byUid.remove(it.uid) }
    emit(QEvent.GroupRemoved(gid))
}

internal fun Client.groupReceipts(messageId: Long): GroupReceipts {
    val mine = me()
    val m = db.msgs[messageId] ?: throw QException.NotFound()
    val g = m.groupId?.let { Server.groups[it.hx()] } ?: throw QException.NotFound()
    val readers = m.readBy.map { (k, at) -> GroupReader(k.unhx(), at.toULong()) }
    return GroupReceipts(readers, g.members.values.count { !it.id.contentEquals(mine) }.toUInt(), m.outgoing)
}

// ---------------------------------------------------------------- invite links and join requests

internal fun Client.inviteLink(token: String): GroupInviteLink =
    GroupInviteLink("qchat://group?t=$token", "${config.serverUrl.trimEnd('/')}/g#$token")

internal fun tokenOf(url: String): String? = Regex("(?:[?&]t=|/g#)([0-9a-f]{32})").find(url.trim())?.groupValues?.get(1)

internal fun Client.groupInviteLink(gid: ByteArray): GroupInviteLink? { me(); return serverGroup(gid).linkToken?.let { inviteLink(it) } }

internal fun Client.setGroupInviteLink(gid: ByteArray, on: Boolean): GroupInviteLink {
    val g = serverGroup(gid); requireAdmin(g)
    val t = if (on) g.linkToken ?: randomBytes(16).hx() else null
    val link = inviteLink(t ?: g.linkToken ?: randomBytes(16).hx())
    g.linkToken = t
    announce(g, GroupSystemEvent.SettingsChanged(me()))
    return link
}

internal fun Client.resetGroupInviteLink(gid: ByteArray): GroupInviteLink? {
    val g = serverGroup(gid); requireAdmin(g)
    if (g.linkToken == null) return null
    g.linkToken = randomBytes(16).hx()
    return inviteLink(g.linkToken!!)
}

private fun linkGroup(url: String) = tokenOf(url)?.let { t -> Server.groups.values.firstOrNull { it.linkToken == t } }

internal fun Client.joinRequestStatus(url: String): JoinRequestStatus {
    val mine = me().hx()
    val g = linkGroup(url) ?: return JoinRequestStatus.LINK_GONE
    return when {
        g.members.containsKey(mine) -> JoinRequestStatus.JOINED
        g.requests.containsKey(mine) -> JoinRequestStatus.PENDING
        else -> JoinRequestStatus.NOT_ASKED
    }
}

internal fun Client.previewGroupLink(url: String): GroupLinkPreview {
    val status = joinRequestStatus(url)
    val g = linkGroup(url) ?: throw QException.NotFound()
    return GroupLinkPreview(g.title, g.members.size.toUInt(), g.avatarPath, g.settings.addMembers == GroupAccess.ADMINS, status,
        g.id.takeIf { status == JoinRequestStatus.JOINED })
}

internal fun Client.requestToJoinGroup(url: String) {
    val mine = me()
    val g = linkGroup(url) ?: throw QException.NotFound()
    if (g.members.containsKey(mine.hx())) return
    if (g.settings.addMembers == GroupAccess.ALL) {
        val by = g.members.values.first { it.role == GroupRole.ADMIN }.id
        admit(g, listOf(mine), by, true)
        announce(g, GroupSystemEvent.Added(mine, listOf(mine)))
        return
    }
    g.requests[mine.hx()] = now()
    for (a in g.members.values.filter { it.role == GroupRole.ADMIN }) Server.post(a.id) { c -> c.emit(QEvent.GroupJoinRequests(g.id, g.requests.size.toUInt())) }
}

internal fun Client.groupJoinRequests(gid: ByteArray): List<JoinRequest> {
    val g = serverGroup(gid); requireAdmin(g)
    return g.requests.map { (k, at) -> JoinRequest(k.unhx(), at.toULong()) }
}

internal fun Client.answerJoinRequest(gid: ByteArray, account: ByteArray, approve: Boolean): List<NotAddedMember> {
    val g = serverGroup(gid); requireAdmin(g)
    if (g.requests.remove(account.hx()) == null) throw QException.NotFound()
    val linkId = (g.linkToken ?: "").toByteArray()
    val notAdded = if (approve) admit(g, listOf(account), me(), true) else emptyList()
    if (approve && notAdded.isEmpty()) announce(g, GroupSystemEvent.Added(me(), listOf(account)))
    Server.post(account) { c -> c.emit(QEvent.GroupLinkAnswer(linkId, if (approve) JoinRequestStatus.APPROVED else JoinRequestStatus.DECLINED)) }
    for (a in g.members.values.filter { it.role == GroupRole.ADMIN }) Server.post(a.id) { c -> c.emit(QEvent.GroupJoinRequests(g.id, g.requests.size.toUInt())) }
    return notAdded
}

// ---------------------------------------------------------------- group calls

private fun Client.callOf(callId: ByteArray): Server.GroupCall =
    Server.groups.values.firstNotNullOfOrNull { it.calls[callId.hx()] } ?: throw QException.NotFound()

private fun Client.callInfo(c: Server.GroupCall, ringing: Boolean = false): GroupCallInfo {
    val key = deviceKey
    val mine = me().hx()
    val here = c.joined.containsKey(key)
    return GroupCallInfo(c.group, c.id, c.video, c.startedAt.toULong(), c.startedBy, c.joined.size.toUInt(), CALL_CAP,
        if (here) CallPhase.IN_CALL else CallPhase.AVAILABLE, ringing, !here && c.joined.keys.any { it.startsWith("$mine/") })
}

private fun Client.callToGroup(c: Server.GroupCall, except: String? = null, op: (Client) -> Unit) {
    Server.groups[c.group.hx()]?.members?.values?.forEach { m -> Server.post(m.id, except, op) }
}

private fun Client.record(c: Server.GroupCall, outgoing: Boolean, joined: Boolean) {
    val r = db.groupCallRecords.indexOfFirst { it.callId.contentEquals(c.id) }
    val rec = GroupCallRecord((db.groupCallRecords.maxOfOrNull { it.id } ?: 0L) + 1, c.group, c.id, c.video, outgoing, joined,
        c.startedAt.toULong(), 0u, c.joined.size.toUInt())
    if (r < 0) db.groupCallRecords += rec
    else if (joined) db.groupCallRecords[r] = db.groupCallRecords[r].copy(joined = true)
}

internal fun Client.startGroupCall(gid: ByteArray, video: Boolean, ring: Boolean): ByteArray {
    val mine = me(); val g = serverGroup(gid)
    if (!g.members.containsKey(mine.hx())) throw QException.NotAllowed()
    g.calls.values.firstOrNull()?.let { return it.id }
    val c = Server.GroupCall(gid, randomBytes(16), video, mine, now())
    g.calls[c.id.hx()] = c
    c.joined[deviceKey!!] = mine to c.nextLeaf++
    record(c, true, true)
    callToGroup(c, deviceKey) { cl ->
        cl.record(c, false, false)
        cl.emit(QEvent.GroupCall(GroupCallEvent.Started(gid, c.id, ring)))
        if (ring && !cl.db.account!!.contentEquals(mine)) cl.emit(QEvent.GroupCall(GroupCallEvent.Ringing(gid, c.id, video, mine)))
    }
    emit(QEvent.GroupCall(GroupCallEvent.Joined(gid, c.id)))
    connectMedia(c)
    return c.id
}

internal fun Client.joinGroupCall(gid: ByteArray, callId: ByteArray) {
    val mine = me(); val c = callOf(callId)
    if (Server.groups[gid.hx()]?.members?.containsKey(mine.hx()) != true) throw QException.NotAllowed()
    if (c.joined.size.toUInt() >= CALL_CAP) throw QException.GroupFull(CALL_CAP)
    c.joined[deviceKey!!] = mine to c.nextLeaf++
    record(c, false, true)
    emit(QEvent.GroupCall(GroupCallEvent.Joined(gid, callId)))
    Server.post(mine, deviceKey) { cl -> cl.emit(QEvent.GroupCall(GroupCallEvent.RingingStopped(gid, callId, RingStop.ANSWERED_ELSEWHERE))) }
    callToGroup(c, deviceKey) { cl -> cl.emit(QEvent.GroupCall(GroupCallEvent.Updated(gid, callId))) }
    connectMedia(c)
}

internal fun Client.leaveGroupCall(callId: ByteArray) {
    me(); val c = callOf(callId)
    if (c.joined.remove(deviceKey) == null) return
    emit(QEvent.GroupCall(GroupCallEvent.Left(c.group, callId, CallEndReason.HANGUP)))
    media?.let { h -> onWorker { StandIn.callVtable("groupcallmedia", 4, h, FfiConverterByteArray.lower(callId)) } }
    if (c.joined.isEmpty()) {
        Server.groups[c.group.hx()]?.calls?.remove(callId.hx())
        val secs = ((now() - c.startedAt) / 1000).toUInt()
        callToGroup(c) { cl ->
            cl.db.groupCallRecords.replaceAll { if (it.callId.contentEquals(callId)) it.copy(durationSecs = secs) else it }
            cl.emit(QEvent.GroupCall(GroupCallEvent.Ended(c.group, callId, secs)))
        }
    } else callToGroup(c, deviceKey) { cl -> cl.emit(QEvent.GroupCall(GroupCallEvent.Updated(c.group, callId))) }
}

internal fun Client.declineGroupCall(gid: ByteArray, callId: ByteArray) {
    val mine = me()
    emit(QEvent.GroupCall(GroupCallEvent.RingingStopped(gid, callId, RingStop.DECLINED)))
    Server.post(mine, deviceKey) { cl -> cl.emit(QEvent.GroupCall(GroupCallEvent.RingingStopped(gid, callId, RingStop.DECLINED_ELSEWHERE))) }
}

internal fun Client.groupCalls(): List<GroupCallInfo> {
    val mine = me().hx()
    return Server.groups.values.filter { it.members.containsKey(mine) }.flatMap { g -> g.calls.values.map { callInfo(it) } }
}

internal fun Client.groupCallParticipants(callId: ByteArray): List<CallParticipant> {
    me(); val c = callOf(callId)
    return c.joined.map { (k, v) ->
        CallParticipant(v.second.toUInt(), v.first, k.substringAfter('/').toInt().toUShort(), k == deviceKey,
            db.peers[v.first.hx()]?.blocked == true, false)
    }
}

/** Everyone's media keys derive from the call id, so each participant computes the same set. */
internal fun Client.groupCallKeys(callId: ByteArray): CallKeys {
    val c = callOf(callId)
    val epoch = 1uL
    fun key(leaf: Int) = Client.sha(callId + leaf.toString().toByteArray()).copyOf(16)
    val myLeaf = c.joined[deviceKey]?.second ?: throw QException.NotAllowed()
    val receive = c.joined.filter { it.key != deviceKey }.map { (k, v) ->
        ReceiveKey(v.second.toUInt(), epoch, key(v.second), v.first, k.substringAfter('/').toInt().toUShort(), false)
    }
    return CallKeys(callId, epoch, SenderKey(epoch, myLeaf.toUInt(), key(myLeaf)), receive)
}

internal fun Client.groupCallHistory(gid: ByteArray, limit: UInt): List<GroupCallRecord> {
    me()
    return db.groupCallRecords.filter { it.groupId.contentEquals(gid) }.sortedByDescending { it.startedAt }.take(limit.count())
}

/** Hands the call to the app's media (its GroupCallMedia), on the client's own thread, as the core does. */
private fun Client.connectMedia(c: Server.GroupCall) {
    val h = media ?: return
    val join = SfuJoin(c.group, c.id, "${config.serverUrl.trimEnd('/')}/sfu", randomBytes(16).hx(), CALL_CAP, null, c.video)
    val keys = groupCallKeys(c.id)
    onWorker {
        StandIn.callVtable("groupcallmedia", 2, h, FfiConverterTypeSfuJoin.lower(join))
        StandIn.callVtable("groupcallmedia", 3, h, FfiConverterTypeCallKeys.lower(keys))
    }
}
