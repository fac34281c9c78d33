/*
 * Four contact states; the empty companion object allows companion extension functions.
 */
package im.qchat.core

enum class ContactKt {
    UNKNOWN,
    VERIFIED,
    PENDING,
    FAILED;

    companion object
}
