/*
 * Six call end reasons, with each ordinal fixed by declaration order.
 */
package im.qchat.core

enum class CallEndReason {
    HANGUP,
    REMOVED,
    VERIFY_FAILED,
    JOIN_FAILED,
    FULL,
    MEDIA_LOST;

    companion object
}
