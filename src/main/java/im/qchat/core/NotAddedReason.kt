/*
 * Reason values carried by NotAddedMember.reason in the group-membership results.
 */
package im.qchat.core

enum class NotAddedReason {
    NEEDS_UPDATE,
    BLOCKED,
    NOT_FOUND,
    FAILED;

    companion object
}
