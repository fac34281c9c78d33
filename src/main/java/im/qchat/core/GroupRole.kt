/*
 * Only two roles exist, ordinary MEMBER and ADMIN; there is no separate owner role.
 */
package im.qchat.core

/**
 * Role of a member in a group.
 */
enum class GroupRole {
    MEMBER,
    ADMIN;

    companion object
}
