/*
 * GroupId is only another name for ByteArray, so any ByteArray type-checks as one.
 */
package im.qchat.core

typealias GroupId = ByteArray
