/*
 * The six values QClient.joinRequestStatus can lift for a group link url.
 */
package im.qchat.core

enum class JoinRequestStatus {
    NOT_ASKED,
    PENDING,
    APPROVED,
    DECLINED,
    JOINED,
    LINK_GONE;

    companion object
}
