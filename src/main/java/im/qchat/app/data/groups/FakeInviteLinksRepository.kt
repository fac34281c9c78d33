package im.qchat.app.data.groups

import im.qchat.app.AppLinks
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * In-memory `InviteLinksRepository`. Setting `failWith` makes the next call
 * throw it once.
 */
class FakeInviteLinksRepository : InviteLinksRepository {

    var failWith: Throwable? = null

    /**
     * With no collector, emitted ids are dropped; with a slow collector, `emit` returns false once
     * 16 values are waiting.
     */
    private val _changes = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 16)

    override val requestChanges: Flow<String> = _changes

    /** Pushes `groupId` onto `requestChanges`. */
    fun emit(groupId: String): Boolean = _changes.tryEmit(groupId)

    /** Groups that have an active link. */
    val links = mutableMapOf<String, InviteLink>()

    /** Open join requests, per group. */
    val waiting = mutableMapOf<String, MutableList<JoinRequester>>()

    /** (group, account, approve) for every answer given. */
    val answers = mutableListOf<Triple<String, String, Boolean>>()

    /** Previews we can resolve. Missing url = `preview` throws. */
    var previews = mutableMapOf<String, LinkPreview>()

    /** Urls passed to `ask`. */
    val asked = mutableListOf<String>()

    /**
     * Makes each fresh link distinct: the first is link1/key1, the second link2/key2.
     */
    private var linkCounter = 0

    /**
     * Clears `failWith` before throwing, so only the next call fails and later calls succeed.
     */
    private fun check() {
        failWith?.let {
            failWith = null
            throw it
        }
    }

    private fun fresh(): InviteLink {
        linkCounter++
        return InviteLink(
            url = "qchat://group?l=link$linkCounter&k=key$linkCounter&v=1",
            webUrl = "https://chat.example/g/#l=link$linkCounter&k=key$linkCounter&v=1",
        )
    }

    override suspend fun link(groupId: String): InviteLink? {
        check()
        return links[groupId]
    }

    override suspend fun setLink(groupId: String, on: Boolean): InviteLink? {
        check()
        // `getOrPut` makes a second enable return the same link instead of minting a new one.
        return if (on) links.getOrPut(groupId) { fresh() } else {
            links.remove(groupId)
            waiting.remove(groupId)
            null
        }
    }

    override suspend fun resetLink(groupId: String): InviteLink? {
        check()
        // Always mints a new link, even for a group that had none.
        waiting.remove(groupId)
        val next = fresh()
        links[groupId] = next
        return next
    }

    override suspend fun requests(groupId: String): List<JoinRequester> {
        check()
        // Copies the list, so later answers don't change a result already returned.
        return waiting[groupId].orEmpty().toList()
    }

    override suspend fun answer(
        groupId: String,
        accountId: String,
        approve: Boolean,
    ): List<NotAddedMember> {
        check()
        answers += Triple(groupId, accountId, approve)
        // Removes every request from that account; an unknown group is a no-op.
        waiting[groupId]?.removeAll { it.accountId == accountId }
        return emptyList()
    }

    override suspend fun preview(url: String): LinkPreview {
        check()
        return previews[url] ?: throw NoSuchElementException("no link")
    }

    override suspend fun ask(url: String) {
        check()
        asked += url
        // The url is recorded even when it has no preview, but only a known preview becomes
        // Pending.
        previews[url]?.let { previews[url] = it.copy(status = AskState.Pending) }
    }

    override suspend fun status(url: String): AskState {
        check()
        // Unknown urls report NotAsked here, whereas `preview` throws for them.
        return previews[url]?.status ?: AskState.NotAsked
    }

    override fun isLink(text: String): Boolean = AppLinks.hasKind(text, "group") || text.contains("/g/#")
}
