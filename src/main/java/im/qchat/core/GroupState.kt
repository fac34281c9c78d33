/*
 * Enumerates the four lifecycle states a group can report.
 */
package im.qchat.core

/**
 * Group lifecycle state.
 */
enum class GroupState {
    ACTIVE,
    LEFT,
    REMOVED,
    BROKEN;

    companion object
}
