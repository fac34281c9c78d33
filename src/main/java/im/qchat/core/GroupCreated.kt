/*
 * Pairs a GroupInfo with a list of NotAddedMember values.
 */
package im.qchat.core

data class GroupCreated(
    var group: GroupInfo,
    var notAdded: List<NotAddedMember>,
) {
    companion object
}
