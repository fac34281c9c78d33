/*
 * Lists the two access levels a group can have.
 */
package im.qchat.app.data.groups

enum class GroupAccess {
    All,

    Admins,
}
