/*
 * Holds a group link preview; photoPath and groupId are nullable and the other fields are
 * required.
 */
package im.qchat.core

data class GroupLinkPreview(
    var title: String,
    var memberCount: UInt,
    var photoPath: String?,
    var requiresApproval: Boolean,
    var status: JoinRequestStatus,
    var groupId: ByteArray?,
) {
    companion object
}
