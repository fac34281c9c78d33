/*
 * Holds one conversation's peer, flags, counters and last-message preview, all mutable, so holders
 * can update instances in place.
 */
package im.qchat.core

/**
 * Only official has a default (false); every other property must be passed.
 */
data class Conversation(
    var peer: ByteArray,
    var accepted: Boolean,
    var expireTimer: UInt,
    var identityChanged: Boolean,
    var verified: Boolean,
    var badge: String?,
    var name: String?,
    var unread: UInt,
    var lastAt: ULong?,
    var lastBody: String?,
    var displayName: String?,
    var avatarPath: String?,
    var blocked: Boolean,
    var mutedUntil: ULong,
    var official: Boolean = false
) {
    companion object
}
