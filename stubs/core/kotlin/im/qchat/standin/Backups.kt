// Stand-in for the native core library "qchat": backups of a client's local database to a folder, a file or the
// simulated Server, locked with the recovery words or a separate backup code, and restore from them.
package im.qchat.standin

import im.qchat.core.*
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer

private const val MAGIC = "QCSB1"
private const val FILE_NAME = "qchat-backup.qcb"

private fun <T> enc(c: FfiConverterRustBuffer<T>, v: T): ByteArray =
    ByteBuffer.allocate(c.allocationSize(v).toInt()).also { c.write(v, it) }.let { it.array().copyOf(it.position()) }
private fun <T> dec(c: FfiConverterRustBuffer<T>, b: ByteArray): T = c.read(ByteBuffer.wrap(b))
private fun DataOutputStream.blob(b: ByteArray) { writeInt(b.size); write(b) }
private fun DataInputStream.blob(): ByteArray = ByteArray(readInt()).also { readFully(it) }

private fun keyOf(words: String) = Client.sha(("backup:" + words.trim().lowercase().split(Regex("\\s+")).joinToString(" ")).toByteArray())

private fun xor(key: ByteArray, data: ByteArray): ByteArray {
    val out = data.copyOf()
    var block = ByteArray(0)
    for (i in out.indices) {
        if (i % 32 == 0) block = Client.sha(key + (i / 32).toString().toByteArray())
        out[i] = (out[i].toInt() xor block[i % 32].toInt()).toByte()
    }
    return out
}

/** The listener of a backup call arrives as an (optional) handle in a buffer. */
private fun listenerOf(b: RustBuffer.ByValue): Long? {
    val bb = b.asByteBuffer() ?: return null
    val h = when (bb.remaining()) { 8 -> bb.getLong(); 9 -> if (bb.get().toInt() == 0) null else bb.getLong(); else -> null }
    RustBuffer.free(b)
    return h
}

private fun Client.progress(listener: Long?, phase: BackupPhase, done: Long, total: Long) {
    val l = listener ?: return
    onWorker { StandIn.callVtable("backuplistener", 2, l, FfiConverterTypeBackupPhase.lower(phase), done, total) }
}

/** Frees the listener once its progress calls are delivered: they reach it before the call returns, as from the core. */
private fun Client.release(listener: Long?) {
    listener?.let { l ->
        val delivered = java.util.concurrent.CountDownLatch(1)
        onWorker { StandIn.freeForeign("backuplistener", l); delivered.countDown() }
        delivered.await()
    }
}

private fun Client.storedKey(): ByteArray = keyOf(db.backupCode ?: myAccount().words)

private fun Client.snapshot(settings: BackupSettings): Pair<ByteArray, Int> {
    val out = ByteArrayOutputStream()
    val o = DataOutputStream(out)
    o.writeLong(now()); o.writeUTF(settings.appVersion)
    o.blob(enc(FfiConverterMapStringString, settings.localSettings))
    o.writeInt(db.peers.size)
    for (p in db.peers.values) { o.blob(p.id); o.writeBoolean(p.accepted); o.writeInt(p.expireTimer.toInt()); o.writeBoolean(p.verified); o.writeBoolean(p.blocked); o.writeLong(p.mutedUntil) }
    o.writeInt(db.groups.size)
    for (g in db.groups.values) { o.blob(g.id); o.writeInt(g.state.ordinal); o.writeBoolean(g.accepted) }
    o.blob(enc(FfiConverterSequenceTypeCallLogEntry, db.callLog))
    val ms = db.msgs.values.filter { !it.viewOnce }
    o.writeInt(ms.size)
    for (m in ms) {
        o.writeUTF(m.uid); o.writeUTF(m.conv); o.blob(m.peer); o.blob(m.author); o.writeLong(m.sentAt); o.writeLong(m.receivedAt)
        o.writeInt(m.kind.ordinal); o.writeUTF(m.body); o.writeBoolean(m.outgoing); o.writeInt(m.status.ordinal); o.writeInt(m.expireTimer.toInt())
        o.blob(enc(FfiConverterOptionalTypeQuote, m.quote)); o.blob(enc(FfiConverterOptionalTypeSticker, m.sticker))
        o.blob(enc(FfiConverterSequenceTypeAttachment, if (settings.includeMedia) m.attachments else m.attachments.map { it.copy(localPath = null, state = AttachmentState.EXPIRED) }))
        o.writeBoolean(m.forwarded); o.blob(enc(FfiConverterOptionalByteArray, m.groupId)); o.blob(enc(FfiConverterOptionalTypeGroupSystemEvent, m.system))
        o.writeLong(m.expiresAt ?: -1); o.writeBoolean(m.edited); o.writeBoolean(m.deleted)
        o.blob(enc(FfiConverterMapStringString, m.reactions)); o.blob(enc(FfiConverterMapStringString, m.sources.mapKeys { it.key.toString() }))
    }
    o.flush()
    return out.toByteArray() to ms.size
}

/** The descriptor the app hands over (detached, so it is ours to close) gets the whole backup, as the core writes it. */
private object LibC {
    init { com.sun.jna.Native.register(com.sun.jna.Platform.C_LIBRARY_NAME) }
    @JvmStatic external fun write(fd: Int, buf: ByteArray, n: Long): Long
    @JvmStatic external fun close(fd: Int): Int
}

private fun toFd(fd: Int, data: ByteArray) {
    try {
        var off = 0
        while (off < data.size) {
            val n = LibC.write(fd, data.copyOfRange(off, data.size), (data.size - off).toLong())
            if (n <= 0) throw QException.Backup(BackupError.NO_STORAGE)
            off += n.toInt()
        }
    } finally { LibC.close(fd) }
}

internal fun Client.backupNow(target: BackupTarget, settings: BackupSettings, listenerBuf: RustBuffer.ByValue): BackupResult {
    val listener = listenerOf(listenerBuf)
    try {
        val a = myAccount()
        val (plain, count) = snapshot(settings)
        progress(listener, BackupPhase.RECORDS, count.toLong(), count.toLong())
        val key = storedKey()
        val data = MAGIC.toByteArray() + Client.sha(key) + xor(key, plain)
        val where = when (target) {
            is BackupTarget.Folder -> File(target.path).also { it.mkdirs() }.let { File(it, FILE_NAME) }.also { it.writeBytes(data) }.path
            is BackupTarget.File -> File(target.path).also { it.parentFile?.mkdirs(); it.writeBytes(data) }.path
            is BackupTarget.Server -> { Server.backups[a.id.hx()] = Server.Backup(now(), data); "server" }
            is BackupTarget.FileDescriptor -> { toFd(target.fd, data); "folder" }
        }
        progress(listener, BackupPhase.FINISHING, 1, 1)
        val at = now().toULong()
        val media = if (settings.includeMedia) db.msgs.values.sumOf { it.attachments.size }.toULong() else 0uL
        db.lastBackups.removeAll { it.destination == where }
        db.lastBackups += LastBackup(where, at, data.size.toULong(), count.toULong(), media)
        return BackupResult(at, count.toULong(), media, 0u, data.size.toULong(), 0u, data.size.toULong())
    } finally { release(listener) }
}

private fun Client.open(source: RestoreSource, unlock: BackupUnlock): ByteArray {
    val data = when (source) {
        is RestoreSource.Folder -> File(source.path, FILE_NAME).takeIf { it.isFile }?.readBytes()
        is RestoreSource.File -> File(source.path).takeIf { it.isFile }?.readBytes()
        is RestoreSource.Server -> Server.backups[me().hx()]?.data
    } ?: throw QException.Backup(BackupError.NOT_FOUND)
    val key = when (unlock) {
        is BackupUnlock.Stored -> storedKey()
        is BackupUnlock.BackupCode -> keyOf(unlock.words)
        is BackupUnlock.RecoveryWords -> keyOf(unlock.words)
    }
    val head = MAGIC.length
    if (data.size < head + 32 || String(data, 0, head) != MAGIC) throw QException.Backup(BackupError.DAMAGED)
    if (!data.copyOfRange(head, head + 32).contentEquals(Client.sha(key))) throw QException.Backup(BackupError.WRONG_KEY)
    return xor(key, data.copyOfRange(head + 32, data.size))
}

internal fun Client.inspectBackup(source: RestoreSource, unlock: BackupUnlock): BackupInfo {
    val i = DataInputStream(ByteArrayInputStream(open(source, unlock)))
    val at = i.readLong(); val version = i.readUTF()
    i.blob()
    val peers = i.readInt(); repeat(peers) { i.blob(); i.readBoolean(); i.readInt(); i.readBoolean(); i.readBoolean(); i.readLong() }
    val groups = i.readInt(); repeat(groups) { i.blob(); i.readInt(); i.readBoolean() }
    i.blob()
    val msgs = i.readInt()
    // Media: the attachments whose files the backup took (a backup without media keeps none's path).
    val media = ArrayList<Attachment>()
    repeat(msgs) {
        i.readUTF(); i.readUTF(); i.blob(); i.blob(); i.readLong(); i.readLong(); i.readInt(); i.readUTF(); i.readBoolean(); i.readInt(); i.readInt()
        i.blob(); i.blob(); media += dec(FfiConverterSequenceTypeAttachment, i.blob()).filter { it.localPath != null }
        i.readBoolean(); i.blob(); i.blob(); i.readLong(); i.readBoolean(); i.readBoolean(); i.blob(); i.blob()
    }
    // The backup's time is kept in milliseconds; the app reads createdAt in seconds.
    return BackupInfo((at / 1000).toULong(), version, (peers + groups + msgs).toULong(), media.size.toULong(), media.sumOf { it.size })
}

internal fun Client.restoreBackup(source: RestoreSource, unlock: BackupUnlock, replace: Boolean, listenerBuf: RustBuffer.ByValue): RestoreResult {
    val listener = listenerOf(listenerBuf)
    try {
        me()
        val i = DataInputStream(ByteArrayInputStream(open(source, unlock)))
        if (!replace && db.msgs.isNotEmpty()) throw QException.Backup(BackupError.HAS_HISTORY)
        if (replace) { db.msgs.clear(); db.byUid.clear() }
        val at = i.readLong(); i.readUTF()
        val local = dec(FfiConverterMapStringString, i.blob())
        val peers = i.readInt()
        repeat(peers) {
            val p = peer(i.blob())
            p.accepted = i.readBoolean(); p.expireTimer = i.readInt().toUInt(); p.verified = i.readBoolean(); p.blocked = i.readBoolean(); p.mutedUntil = i.readLong()
        }
        val groups = i.readInt()
        repeat(groups) {
            val id = i.blob(); val st = GroupState.values()[i.readInt()]; val acc = i.readBoolean()
            db.groups.getOrPut(id.hx()) { GroupLocal(id) }.let { it.state = st; it.accepted = acc }
        }
        val calls = dec(FfiConverterSequenceTypeCallLogEntry, i.blob())
        for (c in calls) if (db.callLog.none { it.callId == c.callId && it.peer.contentEquals(c.peer) }) db.callLog += c
        val n = i.readInt()
        for (k in 0 until n) {
            val uid = i.readUTF(); val conv = i.readUTF(); val peer = i.blob(); val author = i.blob(); val sent = i.readLong(); val recv = i.readLong()
            val kind = MessageKind.values()[i.readInt()]; val body = i.readUTF(); val out = i.readBoolean(); val status = MessageStatus.values()[i.readInt()]
            val timer = i.readInt().toUInt()
            val quote = dec(FfiConverterOptionalTypeQuote, i.blob()); val sticker = dec(FfiConverterOptionalTypeSticker, i.blob())
            val atts = dec(FfiConverterSequenceTypeAttachment, i.blob())
            val fwd = i.readBoolean(); val gid = dec(FfiConverterOptionalByteArray, i.blob()); val sys = dec(FfiConverterOptionalTypeGroupSystemEvent, i.blob())
            val exp = i.readLong(); val edited = i.readBoolean(); val deleted = i.readBoolean()
            val reactions = dec(FfiConverterMapStringString, i.blob()); val sources = dec(FfiConverterMapStringString, i.blob())
            if (db.byUid.containsKey(uid)) continue
            val id = db.nextId++
            val m = Msg(id, uid, conv, peer, author, sent, recv, kind, body, out, status, timer, quote?.copy(targetId = null), sticker,
                atts.toMutableList(), fwd, false, gid, sys)
            m.expiresAt = exp.takeIf { it >= 0 }; m.edited = edited; m.deleted = deleted
            m.reactions.putAll(reactions); sources.forEach { (a, p) -> m.sources[a.toLong()] = p }
            db.msgs[id] = m; db.byUid[uid] = id
            if (k % 100 == 0) progress(listener, BackupPhase.RECORDS, k.toLong(), n.toLong())
        }
        progress(listener, BackupPhase.FINISHING, 1, 1)
        return RestoreResult(at.toULong(), n.toULong(), peers.toULong(), groups.toULong(), calls.size.toULong(), 0u, 0u, local)
    } finally { release(listener) }
}

internal fun Client.restoreBackupMedia(source: RestoreSource, unlock: BackupUnlock, listenerBuf: RustBuffer.ByValue): MediaRestoreResult {
    val listener = listenerOf(listenerBuf)
    try {
        open(source, unlock)
        // Media stays where the messages' files are: a restored attachment's file is there, or it is lost.
        val files = db.msgs.values.flatMap { m -> m.attachments.mapNotNull { it.localPath } }
        val restored = files.count { File(it).isFile }
        progress(listener, BackupPhase.MEDIA, restored.toLong(), files.size.toLong())
        return MediaRestoreResult(restored.toULong(), (files.size - restored).toULong(), 0u)
    } finally { release(listener) }
}

internal fun Client.backupStatus(): BackupStatus { me(); return BackupStatus(true, db.backupCode != null, db.lastBackups.toList()) }

internal fun Client.useRecoveryWordsForBackup(words: String) {
    if (!keyOf(words).contentEquals(keyOf(myAccount().words))) throw QException.Backup(BackupError.WRONG_KEY)
    db.backupCode = null
}

internal fun Client.useSeparateBackupCode(): List<String> {
    me()
    val words = (1..24).map { Server.WORDS[rng.nextInt(Server.WORDS.size)] }
    db.backupCode = words.joinToString(" ")
    return words
}

internal fun Client.deleteServerBackup() { if (Server.backups.remove(me().hx()) == null) throw QException.Backup(BackupError.NOT_FOUND) }
