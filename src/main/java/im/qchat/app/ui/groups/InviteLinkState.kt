package im.qchat.app.ui.groups

import im.qchat.app.data.groups.InviteLink
import im.qchat.app.data.groups.JoinRequester
import im.qchat.app.data.groups.NotAddedMember

/**
 * loading starts as true, so the screen waits before it treats a null link as the link being off.
 */
data class InviteLinkState(
  val loading: Boolean = true,
  val link: InviteLink? = null,
  val requests: List<JoinRequester> = emptyList(),
  val busy: Boolean = false,
  val answering: Set<String> = emptySet(),
  val error: String? = null,
  // people who could not be added, each with the reason why.
  val notAdded: List<NotAddedMember> = emptyList(),
  // set when the link has been copied so the screen can say so.
  val copied: Boolean = false,
) {
  /**
   * Follows link alone; loading, busy and error do not affect it.
   */
  val on: Boolean get() = link != null
}
