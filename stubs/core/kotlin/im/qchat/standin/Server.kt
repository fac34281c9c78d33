// Stand-in for the native core library "qchat": the simulated server of the messaging core (accounts,
// mailboxes, groups, device links, private notes, licence server), in process, one per class loader.
package im.qchat.standin

import im.qchat.core.*
import java.security.SecureRandom

internal fun ByteArray.hx(): String = joinToString("") { "%02x".format(it) }
internal fun String.unhx(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
internal val rng = SecureRandom()
internal fun randomBytes(n: Int) = ByteArray(n).also { rng.nextBytes(it) }
internal fun now() = System.currentTimeMillis()
/** A UInt limit as a count for take(): above Int.MAX_VALUE means "all". */
internal fun UInt.count(): Int = if (this > Int.MAX_VALUE.toUInt()) Int.MAX_VALUE else toInt()

/** Everything lives under this one lock: server state and each client's state. */
internal object Server {
    class Device(val no: Int, var name: String?, val platform: String, var lastActive: Long, val holdsAik: Boolean)
    class Account(val id: ByteArray, var username: String, val words: String, var pin: String?) {
        var name: String? = null
        var avatarPath: String? = null
        val devices = sortedMapOf<Int, Device>()
        var nextDevice = 1
        var settings: SyncedSettings? = null
        var deleted = false
    }
    class Member(val id: ByteArray, var role: GroupRole, val addedBy: ByteArray, val joinedAt: Long)
    class Group(val id: ByteArray, var title: String, var description: String, var avatarPath: String?, var settings: GroupSettings, val cap: UInt) {
        val members = LinkedHashMap<String, Member>()
        var linkToken: String? = null
        val requests = LinkedHashMap<String, Long>()
        val calls = LinkedHashMap<String, GroupCall>()
    }
    class GroupCall(val group: ByteArray, val id: ByteArray, val video: Boolean, val startedBy: ByteArray, val startedAt: Long) {
        val joined = LinkedHashMap<String, Pair<ByteArray, Int>>()   // "acct/dev" -> (account, leaf)
        var nextLeaf = 1
    }
    class Note(val id: String, val owner: String, val text: String, val password: String?, val notify: Boolean, val createdAt: Long, val expiresAt: Long) {
        var readAt: Long? = null
    }
    /** A pending "link a new device" request: the new device shows the QR, an existing device answers it. */
    class Link(val token: String, var platform: String) {
        var req: LinkReq? = null
    }
    class Backup(val at: Long, val data: ByteArray)

    val accounts = HashMap<String, Account>()
    private val byUsername = HashMap<String, String>()
    /** The clients of each device ("account/deviceNo"); their mailboxes hold what waits for them. */
    val clients = HashMap<String, Client>()
    private val mailboxes = HashMap<String, ArrayDeque<(Client) -> Unit>>()
    val groups = HashMap<String, Group>()
    val notes = HashMap<String, Note>()
    val links = HashMap<String, Link>()
    val backups = HashMap<String, Backup>()
    /** Each device's local database, by ClientConfig.dbPath: a new client on the same path finds it again. */
    val databases = HashMap<String, Local>()

    fun account(id: ByteArray) = accounts[id.hx()]?.takeIf { !it.deleted }
    fun byName(username: String) = byUsername[username]?.let { accounts[it] }?.takeIf { !it.deleted }

    fun createAccount(username: String, platform: String): Pair<Account, Device> {
        if (byName(username) != null) throw QException.Refused("username_taken")
        val words = (1..24).joinToString(" ") { WORDS[rng.nextInt(WORDS.size)] }
        val a = Account(randomBytes(16), username, words, null)
        accounts[a.id.hx()] = a; byUsername[username] = a.id.hx()
        return a to addDevice(a, platform, true)
    }

    fun addDevice(a: Account, platform: String, primary: Boolean): Device {
        val d = Device(a.nextDevice++, null, platform, now(), primary)
        a.devices[d.no] = d
        return d
    }

    fun deleteAccount(a: Account) { a.deleted = true; byUsername.remove(a.username) }

    fun key(account: ByteArray, deviceNo: Int) = "${account.hx()}/$deviceNo"

    /** Posts [op] to every device of [to] (but [except]); a started client runs it at once, others on start. */
    fun post(to: ByteArray, except: String? = null, op: (Client) -> Unit) {
        val a = account(to) ?: return
        for (d in a.devices.keys) {
            val k = key(to, d)
            if (k == except) continue
            mailboxes.getOrPut(k) { ArrayDeque() }.add(op)
            clients[k]?.let { if (it.started) drain(it) }
        }
    }

    fun drain(c: Client) {
        val q = mailboxes[c.deviceKey ?: return] ?: return
        while (q.isNotEmpty()) q.removeFirst()(c)
    }

    fun dropDevice(account: ByteArray, no: Int) {
        account(account)?.devices?.remove(no)
        val k = key(account, no)
        mailboxes.remove(k)
        clients[k]?.let { c -> c.signedOut() }
    }

    val WORDS = ("acid amber anchor apple arrow atlas autumn badge bamboo basket beach berry blade bloom bonus brick " +
        "bridge cabin camel candle canyon carbon cedar chalk cherry cliff cloud cobalt comet coral cotton crane " +
        "delta desert dolphin dragon eagle echo ember falcon fern flame forest fossil galaxy garden glacier granite " +
        "harbor hazel honey island ivory jacket jungle kettle lemon lizard lotus maple marble meadow mint monkey").split(" ")
}
