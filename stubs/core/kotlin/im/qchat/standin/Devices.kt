// Stand-in for the native core library "qchat": a client's devices, linking a new device through the simulated
// Server (LinkRequest on the new device, linkDevice on the old one) and history transfer between devices.
package im.qchat.standin

import im.qchat.core.*

/** The new device's side of a link: its QR names the Server.Link the old device answers. */
internal class LinkReq(val client: Client, val link: Server.Link) {
    var result: Any? = null
    var refused: Throwable? = null
    var waiting: StandInFuture? = null
}

internal fun Client.beginLink(): LinkReq {
    if (db.account != null) throw QException.NotAllowed()
    val l = Server.Link(randomBytes(16).hx(), "")
    Server.links[l.token] = l
    return LinkReq(this, l).also { l.req = it }
}

internal fun LinkReq.qr() = "qchat://link?t=${link.token}"

/** Completes when an existing device has answered the QR (at once if it already has), or fails with its refusal. */
internal fun LinkReq.complete(platform: String): StandInFuture {
    link.platform = platform
    val f = StandInFuture()
    val r = result; val e = refused
    if (r != null || e != null) f.complete(r, e) else waiting = f
    return f
}

internal fun Client.linkDevice(qr: String, history: HistoryTransfer?): UShort {
    val a = myAccount()
    val token = Regex("[?&]t=([0-9a-f]{32})").find(qr)?.groupValues?.get(1) ?: throw QException.Invalid("not a link code")
    val l = Server.links.remove(token) ?: throw QException.NotFound()
    val req = l.req ?: throw QException.NotFound()
    // The licence's device cap: both phones get the refusal, the new phone's wait ends with it.
    if (!deviceAllowance().canLink) QException.Refused("device_limit").let { e -> req.refused = e; req.waiting?.complete(null, e); throw e }
    val d = Server.addDevice(a, l.platform.ifEmpty { "android" }, false)
    val n = req.client
    n.bindTo(a.id, d.no, null)
    n.db.readReceipts = db.readReceipts; n.db.typingIndicators = db.typingIndicators
    val value = FfiConverterTypeAccountInfo.lower(AccountInfo(a.id, d.no.toUShort(), history != null))
    req.result = value
    // The new phone's wait ends inside this call, on its caller's thread (in a test, the main thread that drives
    // the new phone's screens), not on this client's worker thread.
    req.waiting?.complete(value, null)
    emit(QEvent.DevicesChanged)
    Server.post(a.id, deviceKey) { c -> if (c !== n) c.emit(QEvent.DevicesChanged) }
    if (history != null) sendHistory(d.no.toUShort(), history)
    return d.no.toUShort()
}

internal fun Client.devices(): List<Device> {
    val a = myAccount()
    val mine = a.devices[db.deviceNo]
    return a.devices.values.map { d ->
        Device(d.no.toUShort(), d.platform, d.name ?: d.platform, d.holdsAik, d.no == db.deviceNo, d.lastActive.toULong(),
            d.no != db.deviceNo && mine?.holdsAik == true)
    }
}

internal fun Client.deviceAllowance(): DeviceAllowance {
    val used = myAccount().devices.size
    val max = license().maxDevices
    return DeviceAllowance(used, max, used < max)
}

internal fun Client.removeDevice(no: UShort) {
    val a = myAccount()
    if (no.toInt() == db.deviceNo || a.devices[db.deviceNo]?.holdsAik != true) throw QException.NotAllowed()
    if (!a.devices.containsKey(no.toInt())) throw QException.NotFound()
    Server.dropDevice(a.id, no.toInt())
    emit(QEvent.DevicesChanged)
    Server.post(a.id, deviceKey) { c -> c.emit(QEvent.DevicesChanged) }
}

internal fun Client.unlinkThisDevice() {
    val a = myAccount()
    if (a.devices[db.deviceNo]?.holdsAik == true) throw QException.NotAllowed()
    val no = db.deviceNo
    Server.post(a.id, deviceKey) { c -> c.emit(QEvent.DevicesChanged) }
    Server.dropDevice(a.id, no)
    Server.databases[config.dbPath] = Local()
}

internal fun Client.renameThisDevice(name: String?) {
    val a = myAccount()
    a.devices[db.deviceNo]?.name = name?.trim()?.ifEmpty { null }
    Server.post(a.id) { c -> c.emit(QEvent.DevicesChanged) }
}

internal fun Client.requestHistory() {
    val a = myAccount(); val no = db.deviceNo.toUShort()
    Server.post(a.id, deviceKey) { c -> c.emit(QEvent.HistoryRequested(no)) }
}

private fun Client.historyMsgs(o: HistoryTransfer): List<Msg> {
    val since = if (o.days == 0u) 0L else now() - o.days.toLong() * 86_400_000L
    return db.msgs.values.filter { it.sentAt >= since && !it.viewOnce }
}

internal fun Client.estimateHistory(o: HistoryTransfer): HistoryEstimate {
    me()
    val ms = historyMsgs(o)
    val bytes = if (o.includeMedia) ms.sumOf { m -> m.attachments.sumOf { it.size } } else 0uL
    return HistoryEstimate(ms.map { it.conv }.distinct().size.toULong(), ms.size.toULong(), bytes)
}

/** Copies this device's conversations to device [no] of the same account; both sides see the progress events. */
internal fun Client.sendHistory(no: UShort, o: HistoryTransfer) {
    val a = myAccount()
    val t = Server.clients[Server.key(a.id, no.toInt())] ?: throw QException.NotFound()
    if (t === this) throw QException.NotAllowed()
    val ms = historyMsgs(o)
    val total = ms.size.toULong()
    for ((k, p) in db.peers) t.db.peers.getOrPut(k) { Peer(p.id) }.let { q -> q.accepted = p.accepted; q.expireTimer = p.expireTimer; q.blocked = p.blocked; q.verified = p.verified }
    for ((k, g) in db.groups) t.db.groups.getOrPut(k) { GroupLocal(g.id).also { it.state = g.state; it.accepted = g.accepted; it.inviter = g.inviter } }
    var copied = 0uL
    for (m in ms) {
        if (t.db.byUid.containsKey(m.uid)) continue
        val id = t.db.nextId++
        val c = Msg(id, m.uid, m.conv, m.peer, m.author, m.sentAt, m.receivedAt, m.kind, m.body, m.outgoing, m.status, m.expireTimer,
            m.quote?.copy(targetId = null), m.sticker,
            m.attachments.map { it.copy(localPath = if (o.includeMedia) it.localPath else null, state = if (o.includeMedia && it.localPath != null) it.state else AttachmentState.REMOTE) }.toMutableList(),
            m.forwarded, m.viewOnce, m.groupId, m.system)
        c.expiresAt = m.expiresAt; c.edited = m.edited; c.deleted = m.deleted
        c.reactions.putAll(m.reactions); c.sources.putAll(m.sources)
        m.attachments.forEach { att -> if (!c.sources.containsKey(att.id)) att.localPath?.let { c.sources[att.id] = it } }
        t.db.msgs[id] = c; t.db.byUid[m.uid] = id
        copied++
    }
    // The events arrive after the call has returned, as a server's would.
    later(300) {
        emit(QEvent.HistoryProgress(true, 0u, total))
        emit(QEvent.HistoryProgress(true, total, total))
        emit(QEvent.HistoryFinished(true, copied, null))
        t.emit(QEvent.HistoryProgress(false, total, total))
        t.emit(QEvent.HistoryFinished(false, copied, null))
    }
}
