/*
 * Bundles three per-action GroupAccess rules with the expiry timer. expireTimer defaults to 0 when
 * omitted, so construction needs only the three access values.
 */
package im.qchat.core

/**
 * Group settings: the permission knobs plus the expiring-messages timer.
 */
data class GroupSettings(
    /** Who may edit group info. */
    var editInfo: GroupAccess,
    /** Who may add members. */
    var addMembers: GroupAccess,
    /** Who may send messages in the group. */
    var send: GroupAccess,
    /** Expiring-messages timer. */
    var expireTimer: UInt = 0u
) {
    companion object
}
