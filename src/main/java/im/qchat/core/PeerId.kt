/*
 * Alias only: a PeerId is a ByteArray, so equals compares references, not contents.
 */
package im.qchat.core

typealias PeerId = ByteArray
