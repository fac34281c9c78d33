/*
 * Three preview levels; declaration order gives FULL ordinal 0 and NONE ordinal 2.
 */
package im.qchat.core

enum class NotificationPreview {
    FULL,
    SENDER,
    NONE;

    companion object
}
