/*
 * Immutable state record; only phase and groupId lack defaults, others start null or false.
 */
package im.qchat.app.call

data class GroupCallCore(
    val phase: GroupPhase,
    val groupId: String,
    val callId: String? = null,
    val video: Boolean = false,
    val outgoing: Boolean = false,
    val caller: String? = null,
    val endReason: String? = null,
)
