/*
 * A call message is a plain byte array, with no wrapper type.
 */
package im.qchat.core

typealias CallMessage = ByteArray
