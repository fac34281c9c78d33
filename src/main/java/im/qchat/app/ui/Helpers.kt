package im.qchat.app.ui

import im.qchat.core.Conversation

/** Lower-case hex of the bytes, two digits each, as ids appear in routes and prefs. */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/** The bytes of a hex string; an odd trailing digit is ignored. */
fun String.unhex(): ByteArray = ByteArray(length / 2) { i -> substring(2 * i, 2 * i + 2).toInt(16).toByte() }

/** A contact's name for calls and notifications: display name, else username, else a short id. */
fun title(c: Conversation): String = c.displayName ?: c.name ?: "Unknown · ${c.peer.hex().take(6)}"
