/*
 * Lists three message kinds: text, timer change, and system.
 */
package im.qchat.core

enum class MessageKind {
    TEXT,
    TIMER_CHANGED,
    SYSTEM;

    companion object
}
