/*
 * Profile entry lifted by QClient.profiles; nullable text fields, and the ByteArray id compares by
 * reference.
 */
package im.qchat.core

data class MemberProfile(
    var accountId: ByteArray,
    var name: String?,
    var displayName: String?,
    var avatarPath: String?,
    var badge: String?,
    var official: Boolean,
) {
    companion object
}
