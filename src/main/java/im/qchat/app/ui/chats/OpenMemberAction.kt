/*
 * Binds a member identifier to onOpenMember so it can serve as a no-argument click callback.
 */
package im.qchat.app.ui.chats

/** Open the given member. */
internal class OpenMemberAction(
    private val onOpenMember: (String) -> Unit,
    private val who: String,
) : () -> Unit {
    override fun invoke() {
        onOpenMember(who)
    }
}
