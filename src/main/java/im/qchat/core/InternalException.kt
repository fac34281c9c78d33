/*
 * Message-only exception; uniffiCloneHandle throws it when the object was built with NoHandle.
 */
package im.qchat.core

class InternalException(message: String) : kotlin.Exception(message)
