/*
 * Lists the three actions a group request can carry: join, delete or block.
 */
package im.qchat.core

/**
 * What a group request asks for.
 */
enum class GroupRequestAction {
    JOIN,
    DELETE,
    BLOCK;

    companion object
}
