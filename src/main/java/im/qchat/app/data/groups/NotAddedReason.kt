/*
 * Reasons a member couldn't be added; NeedsUpdate and Failed default to retrying.
 */
package im.qchat.app.data.groups

enum class NotAddedReason {
    NeedsUpdate,

    Blocked,

    NotFound,

    Failed,
}
