/*
 * Holds a profile name and avatar path, each of which may be null.
 */
package im.qchat.core

data class MyProfile(
    var name: String?,
    var avatarPath: String?,
) {
    companion object
}
