// Stand-in for the native core library "qchat": one QClient's logic and its local database (Local), working
// from its inputs against the simulated Server; events go to the app's EventListener from the client's own thread.
package im.qchat.standin

import im.qchat.core.*
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** A message as this device stores it. uid is the message's identity across devices and accounts. */
internal class Msg(
    val id: Long, val uid: String, val conv: String, val peer: ByteArray, val author: ByteArray, val sentAt: Long,
    val receivedAt: Long, var kind: MessageKind, var body: String, val outgoing: Boolean, var status: MessageStatus,
    var expireTimer: UInt, var quote: Quote?, val sticker: Sticker?, val attachments: MutableList<Attachment>,
    val forwarded: Boolean, val viewOnce: Boolean, val groupId: ByteArray?, val system: GroupSystemEvent?,
) {
    var expiresAt: Long? = null
    var edited = false
    var deleted = false
    var viewedAt: Long? = null
    val reactions = LinkedHashMap<String, String>()
    val readBy = LinkedHashMap<String, Long>()
    /** Where the sender keeps each attachment's file, by attachment id (for downloadAttachment). */
    val sources = HashMap<Long, String>()
}

internal class Peer(val id: ByteArray) {
    var accepted = false
    var expireTimer = 0u
    var verified = false
    var blocked = false
    var mutedUntil = 0L
    var unread = 0u
}

/** The per-group part that only this device knows. */
internal class GroupLocal(val id: ByteArray) {
    var state = GroupState.ACTIVE
    var accepted = true
    var inviter: ByteArray? = null
    var joinedAt = now()
    var unread = 0u
    var mutedUntil = 0L
}

/** A device's local database: kept by dbPath in the Server so a new client on the same path finds it. */
internal class Local {
    var account: ByteArray? = null
    var deviceNo = 0
    var username: String? = null
    val peers = LinkedHashMap<String, Peer>()
    val msgs = LinkedHashMap<Long, Msg>()
    val byUid = HashMap<String, Long>()
    var nextId = 1L
    val groups = LinkedHashMap<String, GroupLocal>()
    val chatStates = HashMap<String, ChatState>()
    val callLog = ArrayList<CallLogEntry>()
    val groupCallRecords = ArrayList<GroupCallRecord>()
    var readReceipts = true
    var typingIndicators = true
    var backupCode: String? = null
    val lastBackups = ArrayList<LastBackup>()
}

internal class Client(val config: ClientConfig) : AutoCloseable {
    private val worker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "qchat-standin").also { it.isDaemon = true } }
    val db: Local = synchronized(Server) { Server.databases.getOrPut(config.dbPath) { Local() } }
    private var listener: Long? = null
    var started = false
    var media: Long? = null
    val deviceKey get() = db.account?.let { Server.key(it, db.deviceNo) }

    init { synchronized(Server) { deviceKey?.let { Server.clients[it] = this } } }

    // ---------------------------------------------------------------- runtime

    /** Events go out in order on the client's own thread, as a real core would deliver them. */
    fun emit(e: QEvent) {
        val l = listener ?: return
        worker.execute { StandIn.callVtable("eventlistener", 2, l, FfiConverterTypeQEvent.lower(e)) }
    }

    /** Runs [op] on the client's own thread, outside the lock (for calls into the app). */
    fun onWorker(op: () -> Unit) { worker.execute(op) }

    fun later(ms: Long, op: () -> Unit) { worker.schedule({ synchronized(Server) { op() } }, ms, TimeUnit.MILLISECONDS) }

    override fun close() {
        synchronized(Server) { deviceKey?.let { if (Server.clients[it] === this) Server.clients.remove(it) } }
        val l = listener; listener = null
        if (l != null) worker.execute { StandIn.freeForeign("eventlistener", l) }
        worker.shutdown()
    }

    fun me(): ByteArray = db.account ?: throw QException.NoAccount()
    fun myAccount(): Server.Account = Server.account(me()) ?: throw QException.Unauthorized()

    fun start(listenerHandle: Long) {
        listener?.let { old -> worker.execute { StandIn.freeForeign("eventlistener", old) } }
        listener = listenerHandle
        started = true
        emit(QEvent.Online)
        Server.drain(this)
    }

    fun stop() {
        if (!started) return
        started = false
        emit(QEvent.Offline)
        val l = listener; listener = null
        if (l != null) worker.execute { StandIn.freeForeign("eventlistener", l) }
    }

    fun connectionState() = if (started) ConnectionState.ONLINE else ConnectionState.OFFLINE

    fun signedOut() {
        emit(QEvent.SignedOut)
        Server.clients.remove(deviceKey)
        db.account = null
    }

    fun bindTo(account: ByteArray, deviceNo: Int, username: String?) {
        deviceKey?.let { Server.clients.remove(it) }
        db.account = account; db.deviceNo = deviceNo; db.username = username
        Server.clients[deviceKey!!] = this
    }

    // ---------------------------------------------------------------- account

    fun signupConfig() = SignupConfig("open")

    fun createAccount(username: String, licenseKey: String?, platform: String): CreatedAccount {
        if (db.account != null) throw QException.NotAllowed()
        // The licence server refuses every key; signing up needs none.
        if (!licenseKey.isNullOrBlank()) throw QException.Refused("license_invalid")
        val name = normalize(username) ?: throw QException.Invalid("usernames are 3 to 32 letters, digits, dots or underscores")
        val (a, d) = Server.createAccount(name, platform)
        bindTo(a.id, d.no, name)
        return CreatedAccount(a.id, d.no.toUShort(), "free", a.words.split(" "))
    }

    fun recoverAccount(username: String, words: String, pin: String?, platform: String): AccountInfo {
        val a = Server.byName(normalize(username) ?: throw QException.NotFound()) ?: throw QException.NotFound()
        if (words.trim().lowercase().split(Regex("\\s+")) != a.words.split(" "))
            throw QException.Invalid("those recovery words don't match this account")
        if (a.pin != null && a.pin != pin) throw QException.Invalid("wrong recovery PIN")
        // The recovered phone takes the account over: its other devices are replaced.
        for (no in a.devices.keys.toList()) {
            Server.clients[Server.key(a.id, no)]?.let { it.emit(QEvent.Replaced); it.db.account = null }
            Server.dropDevice(a.id, no)
        }
        val d = Server.addDevice(a, platform, true)
        bindTo(a.id, d.no, a.username)
        return AccountInfo(a.id, d.no.toUShort(), false)
    }

    fun account() = AccountInfo(me(), db.deviceNo.toUShort(), false)
    /** The username as this device knows it: a linked device learns it only when it is confirmed here. */
    fun username(): String = db.username ?: throw QException.NotFound()

    fun confirmUsername(typed: String): String {
        val a = myAccount()
        if (normalize(typed) != a.username) throw QException.Invalid("not this account's username")
        db.username = a.username
        return a.username
    }

    fun setRecoveryPin(pin: String) { myAccount().pin = pin.ifEmpty { null } }

    fun deleteAccount() {
        val a = myAccount()
        for (no in a.devices.keys.toList()) if (Server.key(a.id, no) != deviceKey) Server.dropDevice(a.id, no)
        Server.deleteAccount(a)
        Server.clients.remove(deviceKey)
        Server.databases[config.dbPath] = Local()
    }

    // Billing stand-in: nothing is ever paid, and the licence server refuses every key.
    fun license(): License { me(); return License("free", "unpaid", null, 1, 25, null, LicenceState.EXPIRED, null) }
    fun redeemLicense(key: String): License { me(); throw QException.Refused("license_invalid") }

    fun myProfile(): MyProfile { val a = myAccount(); return MyProfile(a.name, a.avatarPath) }

    fun setProfile(name: String?, avatarPath: String?, removeAvatar: Boolean) {
        val a = myAccount()
        if (name != null) a.name = name.trim().take(64).ifEmpty { null }
        if (removeAvatar) a.avatarPath = null else if (avatarPath != null) a.avatarPath = copyIn(avatarPath, "avatar")
        emit(QEvent.ProfileUpdated(a.id))
        for (p in db.peers.values) Server.post(p.id) { c -> c.emit(QEvent.ProfileUpdated(a.id)) }
        Server.post(a.id, deviceKey) { c -> c.emit(QEvent.ProfileUpdated(a.id)) }
    }

    fun copyIn(path: String, name: String): String {
        val src = File(path)
        val dir = File(config.filesDir, "standin").also { it.mkdirs() }
        val dst = File(dir, "${now()}-${rng.nextInt(1 shl 20)}-$name-${src.name}")
        src.copyTo(dst, overwrite = true)
        return dst.path
    }

    // ---------------------------------------------------------------- contacts

    /** Looking an account up starts this account's chat with it; a new chat takes the default disappearing timer. */
    fun lookupUsername(username: String): ByteArray? {
        val mine = me()
        val id = Server.byName(normalize(username) ?: return null)?.id ?: return null
        if (!id.contentEquals(mine) && !db.peers.containsKey(id.hx())) peer(id).let { it.accepted = true; it.expireTimer = syncedSettings().defaultExpireTimer }
        return id
    }

    fun peer(id: ByteArray) = db.peers.getOrPut(id.hx()) { Peer(id) }

    fun conversation(p: Peer): Conversation {
        val a = Server.accounts[p.id.hx()]
        val last = db.msgs.values.lastOrNull { it.conv == "p:${p.id.hx()}" }
        return Conversation(p.id, p.accepted, p.expireTimer, false, p.verified, null, a?.username, p.unread,
            last?.sentAt?.toULong(), last?.let { preview(it) }, a?.name, a?.avatarPath, p.blocked, p.mutedUntil.toULong(), false)
    }

    fun contact(peer: ByteArray): Conversation? { me(); return db.peers[peer.hx()]?.let { conversation(it) } }
    fun conversations(): List<Conversation> { me(); return db.peers.values.filter { !it.blocked }.map { conversation(it) } }
    fun blockedContacts(): List<Conversation> { me(); return db.peers.values.filter { it.blocked }.map { conversation(it) } }
    fun accept(peer: ByteArray) { me(); peer(peer).accepted = true; emit(QEvent.ProfileUpdated(peer)) }
    fun setBlocked(peer: ByteArray, blocked: Boolean) { me(); peer(peer).blocked = blocked; if (!blocked) peer(peer).accepted = true; emit(QEvent.ProfileUpdated(peer)) }
    fun setMuted(peer: ByteArray, untilMs: ULong) { me(); peer(peer).mutedUntil = untilMs.toLong() }
    fun setVerified(peer: ByteArray, verified: Boolean) { me(); peer(peer).verified = verified; emit(QEvent.ProfileUpdated(peer)) }
    fun acceptIdentityChange(peer: ByteArray) { me(); peer(peer); emit(QEvent.ProfileUpdated(peer)) }

    fun profiles(accounts: List<ByteArray>): List<MemberProfile> {
        me()
        return accounts.mapNotNull { id -> Server.account(id)?.let { MemberProfile(id, it.username, it.name, it.avatarPath, null, false) } }
    }

    fun safetyNumber(peer: ByteArray): SafetyNumber {
        val mine = me()
        val d = sha(listOf(mine.hx(), peer.hx()).sorted().joinToString(":").toByteArray())
        val digits = (0 until 12).map { i -> "%05d".format(((d[i * 2].toInt() and 0xff) shl 8 or (d[i * 2 + 1].toInt() and 0xff)) % 100000) }
        return SafetyNumber(digits, byteArrayOf(1) + mine + peer)
    }

    fun checkVerificationQr(peer: ByteArray, scanned: ByteArray): QrCheck {
        val mine = me()
        if (scanned.size != 33 || scanned[0] != 1.toByte()) return QrCheck.INVALID
        // The scanned code is the other phone's: its owner first, then who it is for.
        if (!scanned.copyOfRange(1, 17).contentEquals(peer) || !scanned.copyOfRange(17, 33).contentEquals(mine)) return QrCheck.MISMATCH
        peer(peer).verified = true
        emit(QEvent.ProfileUpdated(peer))
        return QrCheck.VERIFIED
    }

    // ---------------------------------------------------------------- messages

    fun convKey(c: ConversationId) = when (c) { is ConversationId.Peer -> "p:${c.accountId.hx()}"; is ConversationId.Group -> "g:${c.groupId.hx()}" }

    fun message(m: Msg) = Message(
        m.id, m.peer, m.author, m.sentAt.toULong(), m.receivedAt.toULong(), m.kind, if (m.deleted) "" else m.body, m.outgoing,
        m.status, m.expireTimer, m.expiresAt?.toULong(), m.edited, m.deleted, m.attachments.toList(), m.forwarded,
        m.reactions.values.groupBy { it }.map { (e, l) -> Reaction(e, l.size.toUInt(), m.reactions[me().hx()] == e) },
        m.quote, m.sticker, m.viewOnce, m.viewedAt?.toULong(), false, preview(m), m.groupId, false, m.system,
    )

    fun preview(m: Msg): String = when {
        m.deleted -> "Message deleted"
        m.kind == MessageKind.TIMER_CHANGED -> if (m.expireTimer == 0u) "Disappearing messages off" else "Disappearing messages set"
        m.system != null -> when (m.system) {
            is GroupSystemEvent.Created -> "Group created"
            is GroupSystemEvent.Added -> "Members added"
            is GroupSystemEvent.Removed, is GroupSystemEvent.YouWereRemoved -> "Members removed"
            is GroupSystemEvent.Left -> "A member left"
            is GroupSystemEvent.TitleChanged -> "Group name changed"
            else -> "Group updated"
        }
        m.viewOnce -> "View-once media"
        m.sticker != null -> "Sticker ${m.sticker.emoji}".trim()
        m.body.isNotEmpty() -> m.body.take(120)
        m.attachments.any { it.voice } -> "Voice message"
        m.attachments.any { it.contentType.startsWith("image/") } -> "Photo"
        m.attachments.any { it.contentType.startsWith("video/") } -> "Video"
        m.attachments.isNotEmpty() -> m.attachments[0].fileName
        else -> ""
    }

    fun msgsOf(conv: String, limit: UInt) = db.msgs.values.filter { it.conv == conv }.takeLast(limit.count()).map { message(it) }
    fun messages(peer: ByteArray, limit: UInt): List<Message> { me(); return msgsOf("p:${peer.hx()}", limit) }
    fun conversationMessages(c: ConversationId, limit: UInt): List<Message> { me(); return msgsOf(convKey(c), limit) }

    fun msg(id: Long) = db.msgs[id] ?: throw QException.NotFound()

    /** What travels from sender to receivers for a new message. */
    class Env(
        val uid: String, val from: ByteArray, val sentAt: Long, val kind: MessageKind, val body: String,
        val quoteUid: String?, val quote: Quote?, val sticker: Sticker?, val files: List<Pair<Attachment, String>>,
        val forwarded: Boolean, val viewOnce: Boolean, val expireTimer: UInt, val system: GroupSystemEvent?,
    )

    fun send(to: ConversationId, body: String, replyTo: Long?, sticker: Sticker? = null, files: List<Pair<Attachment, String>> = emptyList(),
             viewOnce: Boolean = false, forwarded: Boolean = false, kind: MessageKind = MessageKind.TEXT, system: GroupSystemEvent? = null): Message {
        val mine = me()
        val gid = (to as? ConversationId.Group)?.groupId
        val timer: UInt
        if (gid != null) {
            val g = Server.groups[gid.hx()] ?: throw QException.NotFound()
            val m = g.members[mine.hx()] ?: throw QException.NotAllowed()
            if (kind == MessageKind.TEXT && g.settings.send == GroupAccess.ADMINS && m.role != GroupRole.ADMIN) throw QException.NotAllowed()
            timer = g.settings.expireTimer
        } else {
            val p = peer((to as ConversationId.Peer).accountId)
            Server.account(p.id) ?: throw QException.NotFound()
            p.accepted = true
            timer = p.expireTimer
        }
        val q = replyTo?.let { db.msgs[it] }?.let { Quote(it.author, it.sentAt.toULong(), preview(it), null) to it.uid }
        val env = Env("${mine.hx()}-${randomBytes(8).hx()}", mine, now(), kind, body, q?.second, q?.first, sticker,
            files, forwarded, viewOnce, timer, system)
        val m = store(env, to, outgoing = true)
        val except = deviceKey
        Server.post(mine, except) { c -> c.receive(env, to, sync = true) }
        val targets = if (gid != null) Server.groups[gid.hx()]!!.members.values.map { it.id }.filter { !it.contentEquals(mine) } else listOf((to as ConversationId.Peer).accountId)
        for (t in targets) Server.post(t) { c -> c.receive(env, if (gid != null) to else ConversationId.Peer(mine), sync = false) }
        return message(m)
    }

    fun store(e: Env, conv: ConversationId, outgoing: Boolean): Msg {
        val gid = (conv as? ConversationId.Group)?.groupId
        val peerId = (conv as? ConversationId.Peer)?.accountId ?: e.from
        val id = db.nextId++
        val atts = e.files.map { (a, _) -> a.copy(id = db.nextId++, state = if (outgoing) AttachmentState.LOCAL else AttachmentState.REMOTE, localPath = null) }.toMutableList()
        val quote = e.quote?.copy(targetId = e.quoteUid?.let { db.byUid[it] })
        val m = Msg(id, e.uid, convKey(conv), peerId, e.from, e.sentAt, now(), e.kind, e.body, outgoing,
            if (outgoing) MessageStatus.SENT else MessageStatus.RECEIVED, e.expireTimer, quote, e.sticker, atts, e.forwarded,
            e.viewOnce, gid, e.system)
        atts.forEachIndexed { i, a -> m.sources[a.id] = e.files[i].second }
        if (outgoing) atts.replaceAll { a -> a.copy(localPath = m.sources[a.id]) }
        db.msgs[id] = m; db.byUid[e.uid] = id
        if (outgoing) startExpiry(m)
        return m
    }

    fun startExpiry(m: Msg) {
        // Only texts disappear; a timer-change line carries the new value.
        if (m.expiresAt != null || m.expireTimer == 0u || m.kind != MessageKind.TEXT) return
        val at = now() + m.expireTimer.toLong() * 1000
        m.expiresAt = at
        later(at - now()) {
            if (db.msgs.remove(m.id) == null) return@later
            db.byUid.remove(m.uid)
            emit(if (m.groupId != null) QEvent.GroupMessageExpired(m.groupId, m.id) else QEvent.MessageExpired(m.peer, m.id))
        }
    }

    /** A new message from the server: another account's (conv names the sender or the group) or this account's own, sent elsewhere. */
    fun receive(e: Env, conv: ConversationId, sync: Boolean) {
        if (db.account == null || db.byUid.containsKey(e.uid)) return
        val gid = (conv as? ConversationId.Group)?.groupId
        if (gid == null && !sync) {
            val p = peer(e.from)
            if (p.blocked) return
            if (e.kind == MessageKind.TIMER_CHANGED) p.expireTimer = e.expireTimer
        }
        if (gid == null && sync) peer((conv as ConversationId.Peer).accountId).let { p ->
            p.accepted = true
            if (e.kind == MessageKind.TIMER_CHANGED) p.expireTimer = e.expireTimer
        }
        if (gid != null && !sync && db.peers[e.from.hx()]?.blocked == true) return
        val m = store(e, conv, outgoing = sync)
        if (sync) {
            emit(if (gid != null) QEvent.GroupMessage(gid, m.id, false) else QEvent.NewMessage(m.peer, m.id, false))
            return
        }
        if (e.kind == MessageKind.TEXT) {
            if (gid != null) db.groups[gid.hx()]?.let { it.unread++ } else peer(e.from).unread++
        }
        val request = if (gid != null) db.groups[gid.hx()]?.accepted == false else !peer(e.from).accepted
        emit(if (gid != null) QEvent.GroupMessage(gid, m.id, request) else QEvent.NewMessage(e.from, m.id, request))
        if (e.kind == MessageKind.TEXT) Server.post(e.from) { c -> c.receipt(e.uid, me(), MessageStatus.DELIVERED) }
    }

    /** A delivery or read receipt from [by] for one of this account's messages. */
    fun receipt(uid: String, by: ByteArray, status: MessageStatus) {
        val m = db.byUid[uid]?.let { db.msgs[it] } ?: return
        if (!m.outgoing) return
        if (status == MessageStatus.READ) {
            m.readBy[by.hx()] = now()
            startExpiry(m)
        }
        if (m.status.ordinal < status.ordinal) m.status = status
        emit(if (m.groupId != null) QEvent.GroupMessageUpdated(m.groupId, m.id) else QEvent.MessageUpdated(m.peer, m.id))
    }

    fun updated(m: Msg) = emit(if (m.groupId != null) QEvent.GroupMessageUpdated(m.groupId, m.id) else QEvent.MessageUpdated(m.peer, m.id))

    /** Sends a change of message [m] to everyone who holds it (the other side(s) and this account's other devices). */
    fun fanOut(m: Msg, op: (Client, Msg) -> Unit) {
        val mine = me()
        val targets = if (m.groupId != null) Server.groups[m.groupId.hx()]?.members?.values?.map { it.id }.orEmpty() else listOf(m.peer, mine)
        for (t in targets) Server.post(t, deviceKey) { c -> c.db.byUid[m.uid]?.let { c.db.msgs[it] }?.let { op(c, it) } }
    }

    fun editMessage(id: Long, body: String) {
        val m = msg(id)
        if (!m.outgoing || m.deleted || m.kind != MessageKind.TEXT) throw QException.NotAllowed()
        m.body = body; m.edited = true; updated(m)
        fanOut(m) { c, x -> x.body = body; x.edited = true; c.updated(x) }
    }

    fun react(id: Long, emoji: String?) {
        val m = msg(id); val who = me()
        if (emoji == null) m.reactions.remove(who.hx()) else m.reactions[who.hx()] = emoji
        updated(m)
        fanOut(m) { c, x ->
            if (emoji == null) x.reactions.remove(who.hx()) else x.reactions[who.hx()] = emoji
            if (emoji != null && !who.contentEquals(c.db.account)) c.emit(QEvent.Reacted(x.peer, x.groupId, x.id, who, emoji))
            c.updated(x)
        }
    }

    fun deleteForMe(id: Long) {
        val m = msg(id)
        db.msgs.remove(id); db.byUid.remove(m.uid)
        updated(m)
    }

    fun deleteForEveryone(id: Long) {
        val m = msg(id)
        if (!m.outgoing) throw QException.NotAllowed()
        m.deleted = true; m.attachments.clear(); updated(m)
        fanOut(m) { c, x -> x.deleted = true; x.attachments.clear(); c.updated(x) }
    }

    fun markConversationRead(conv: ConversationId) {
        val mine = me(); val key = convKey(conv)
        val unread = db.msgs.values.filter { it.conv == key && !it.outgoing && it.status == MessageStatus.RECEIVED }
        for (m in unread) { m.status = MessageStatus.SEEN; startExpiry(m) }
        when (conv) {
            is ConversationId.Peer -> db.peers[conv.accountId.hx()]?.unread = 0u
            is ConversationId.Group -> db.groups[conv.groupId.hx()]?.unread = 0u
        }
        db.chatStates[key]?.let { db.chatStates[key] = it.copy(markedUnread = false) }
        unread.forEach(::updated)
        if (!db.readReceipts) return
        for (m in unread) if (m.kind == MessageKind.TEXT) Server.post(m.author) { c -> c.receipt(m.uid, mine, MessageStatus.READ) }
    }

    fun setConversationTyping(conv: ConversationId, started: Boolean) {
        val mine = me()
        if (!db.typingIndicators) return
        when (conv) {
            is ConversationId.Peer -> Server.post(conv.accountId) { c -> c.emit(QEvent.Typing(mine, started)) }
            is ConversationId.Group -> Server.groups[conv.groupId.hx()]?.members?.values?.filter { !it.id.contentEquals(mine) }?.forEach { m ->
                Server.post(m.id) { c -> c.emit(QEvent.GroupTyping(conv.groupId, mine, started)) }
            }
        }
    }

    fun setExpireTimer(peer: ByteArray, seconds: UInt): UInt? {
        me(); peer(peer).expireTimer = seconds
        send(ConversationId.Peer(peer), "", null, kind = MessageKind.TIMER_CHANGED)
        return seconds.takeIf { it > 0u }
    }

    fun openViewOnce(id: Long): String {
        val m = msg(id)
        if (!m.viewOnce || m.outgoing || m.viewedAt != null) throw QException.NotAllowed()
        m.viewedAt = now(); updated(m)
        val a = m.attachments.firstOrNull() ?: return m.body
        if (a.localPath == null) downloadAttachment(a.id)
        return m.attachments.first().localPath ?: ""
    }

    fun closeViewOnce(id: Long) {
        val m = msg(id)
        m.attachments.forEach { a -> a.localPath?.let { File(it).delete() } }
        m.attachments.replaceAll { it.copy(localPath = null, state = AttachmentState.EXPIRED) }
        updated(m)
    }

    fun attachment(id: Long) = db.msgs.values.firstNotNullOfOrNull { m -> m.attachments.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { m to it } }
        ?: throw QException.NotFound()

    fun downloadAttachment(id: Long) {
        val (m, i) = attachment(id)
        val a = m.attachments[i]
        if (a.state == AttachmentState.LOCAL && a.localPath != null) return
        val src = m.sources[id]?.let { File(it) }
        if (src == null || !src.exists()) { m.attachments[i] = a.copy(state = AttachmentState.FAILED); updated(m); throw QException.NotFound() }
        m.attachments[i] = a.copy(state = AttachmentState.LOCAL, localPath = copyIn(src.path, "att"))
        updated(m)
    }

    fun markVoicePlayed(id: Long) {
        val (m, i) = attachment(id)
        if (m.attachments[i].playedAt == null) { m.attachments[i] = m.attachments[i].copy(playedAt = now().toULong()); updated(m) }
    }

    fun sendSticker(to: ConversationId, packId: String, stickerId: String, emoji: String?, replyTo: Long?): Message {
        if (!validStickerId(stickerId)) throw QException.Invalid("not a sticker id")
        return send(to, "", replyTo, sticker = Sticker(packId, stickerId, emoji ?: ""))
    }

    fun sendFiles(to: ConversationId, files: List<Pair<Attachment, String>>, caption: String?, replyTo: Long?, viewOnce: Boolean): Message {
        if (files.isEmpty()) throw QException.Invalid("no files")
        for ((_, path) in files) if (!File(path).isFile) throw QException.NotFound()
        return send(to, caption ?: "", replyTo, files = files, viewOnce = viewOnce)
    }

    fun forward(id: Long, to: List<ConversationId>): List<Message> {
        val m = msg(id)
        if (m.deleted || m.viewOnce) throw QException.NotAllowed()
        val files = m.attachments.mapNotNull { a -> (a.localPath ?: m.sources[a.id])?.let { a to it } }
        return to.map { send(it, m.body, null, m.sticker, files, forwarded = true) }
    }

    fun deleteChat(peer: ByteArray) {
        me(); val key = "p:${peer.hx()}"
        db.msgs.values.filter { it.conv == key }.forEach { db.msgs.remove(it.id); db.byUid.remove(it.uid) }
        db.peers[peer.hx()]?.unread = 0u
    }

    fun setChatState(conv: ConversationId, state: ChatState) { me(); db.chatStates[convKey(conv)] = state }

    fun setConversationMuted(conv: ConversationId, untilMs: ULong) {
        me()
        when (conv) {
            is ConversationId.Peer -> peer(conv.accountId).mutedUntil = untilMs.toLong()
            is ConversationId.Group -> db.groups[conv.groupId.hx()]?.mutedUntil = untilMs.toLong()
        }
    }

    fun chatList(): List<ChatListItem> {
        me()
        val out = ArrayList<ChatListItem>()
        for (p in db.peers.values) {
            val key = "p:${p.id.hx()}"
            val last = db.msgs.values.lastOrNull { it.conv == key }
            if (last == null && !p.accepted) continue
            val a = Server.accounts[p.id.hx()]
            out += ChatListItem(ConversationId.Peer(p.id), a?.name ?: a?.username, a?.username, a?.avatarPath, p.unread,
                last?.sentAt?.toULong(), last?.let { preview(it) }, p.mutedUntil.toULong(), db.chatStates[key] ?: ChatState(),
                p.accepted, p.blocked, null, false, p.verified, 0u, null)
        }
        for (gl in db.groups.values) {
            val key = "g:${gl.id.hx()}"
            val g = Server.groups[gl.id.hx()]
            val last = db.msgs.values.lastOrNull { it.conv == key }
            out += ChatListItem(ConversationId.Group(gl.id), g?.title, null, g?.avatarPath, gl.unread, (last?.sentAt ?: gl.joinedAt).toULong(),
                last?.let { preview(it) }, gl.mutedUntil.toULong(), db.chatStates[key] ?: ChatState(), gl.accepted, false, null, false,
                false, (g?.members?.size ?: 0).toUInt(), gl.state)
        }
        return out.sortedByDescending { it.lastAt ?: 0u }
    }

    // ---------------------------------------------------------------- 1:1 calls

    fun sendCall(peer: ByteArray, message: ByteArray) {
        val mine = me(); val dev = db.deviceNo.toUShort()
        Server.account(peer) ?: throw QException.NotFound()
        Server.post(peer) { c -> if (c.db.peers[mine.hx()]?.blocked != true) c.emit(QEvent.Call(mine, dev, message)) }
    }

    fun recordCall(e: CallLogEntry): Long {
        me()
        val id = (db.callLog.maxOfOrNull { it.id } ?: 0L) + 1
        db.callLog += e.copy(id = id)
        return id
    }

    fun callHistory(limit: UInt): List<CallLogEntry> { me(); return db.callLog.sortedByDescending { it.startedAt }.take(limit.count()) }
    fun callLog(peer: ByteArray, limit: UInt) = callHistory(UInt.MAX_VALUE).filter { it.peer.contentEquals(peer) }.take(limit.count())

    // ---------------------------------------------------------------- settings, KT, tiers

    fun privacy(): Privacy { me(); return Privacy(db.readReceipts, db.typingIndicators) }
    fun setPrivacy(readReceipts: Boolean, typing: Boolean) {
        val a = myAccount(); db.readReceipts = readReceipts; db.typingIndicators = typing
        a.settings = a.settings?.copy(readReceipts = readReceipts, typingIndicators = typing)
    }
    fun setPushToken(kind: String, token: String) { me() }
    fun deletePushToken() { me() }

    fun syncedSettings(): SyncedSettings {
        val a = myAccount()
        return a.settings ?: SyncedSettings(db.readReceipts, db.typingIndicators, null, 0u, NotificationPreview.FULL, emptyList(), emptyList(), false, false)
    }

    fun setSyncedSettings(s: SyncedSettings) {
        val a = myAccount()
        a.settings = s; db.readReceipts = s.readReceipts; db.typingIndicators = s.typingIndicators
        Server.post(a.id, deviceKey) { c -> c.db.readReceipts = s.readReceipts; c.db.typingIndicators = s.typingIndicators; c.emit(QEvent.SettingsChanged) }
    }

    fun ktStatus(): KtStatus { me(); return KtStatus(config.ktKey.isNotEmpty(), false, false, 0u, 0u, false, 0u, false, emptyList()) }

    val tiers = listOf(
        TierStyle("free", "Free", "#94A3B8", null, "check", false, false, 0),
        TierStyle("pro", "Pro", "#0EA5E9", null, "check", true, true, 10),
        TierStyle("business", "Business", "#F5B942", "#F59E0B", "star", true, true, 20),
        TierStyle("elite", "Elite", "#A78BFA", "#7DD3FC", "crown", true, true, 30),
    )

    fun turnCredentials(): TurnCredentials { me(); return TurnCredentials(emptyList(), me().hx(), randomBytes(16).hx(), 86400u) }

    fun report(peer: ByteArray, alsoBlock: Boolean) { me(); if (alsoBlock) setBlocked(peer, true) }

    // ---------------------------------------------------------------- private notes

    fun createPrivateNote(text: String, ttlSecs: UInt, password: String?, notify: Boolean): PrivateNoteLink {
        val mine = me()
        if (text.isBlank()) throw QException.Invalid("the note is empty")
        val id = randomBytes(12).hx()
        val n = Server.Note(id, mine.hx(), text, password, notify, now(), now() + ttlSecs.toLong() * 1000)
        Server.notes[id] = n
        return PrivateNoteLink(id, noteUrl(id), n.expiresAt)
    }

    fun noteUrl(id: String) = "${config.serverUrl.trimEnd('/')}/n/$id"

    fun privateNotes(): List<PrivateNoteInfo> {
        val mine = me().hx()
        return Server.notes.values.filter { it.owner == mine }.sortedByDescending { it.createdAt }.map {
            PrivateNoteInfo(it.id, noteUrl(it.id), it.text.take(40), it.createdAt, it.expiresAt, it.password != null, it.notify, it.readAt, false)
        }
    }

    fun deletePrivateNote(id: String) { val mine = me().hx(); if (Server.notes[id]?.owner != mine) throw QException.NotFound(); Server.notes.remove(id) }

    companion object {
        fun normalize(u: String): String? {
            val n = u.trim().removePrefix("@").lowercase()
            return n.takeIf { Regex("[a-z][a-z0-9_.]{2,31}").matches(it) }
        }
        fun validStickerId(id: String) = Regex("[A-Za-z0-9_-]{1,64}").matches(id)
        fun sha(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    }
}
