/*
 * Lists the states a group can be in, with NONE meaning nothing is wrong.
 */
package im.qchat.core

/**
 * Problem a group is in: NONE, BAD_COMMIT or AWAY_TOO_LONG.
 */
enum class GroupProblem {
    NONE,
    BAD_COMMIT,
    AWAY_TOO_LONG;

    companion object
}
