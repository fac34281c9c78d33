package im.qchat.core

/**
 * Marks the constructor that wraps an existing FFI handle.
 *
 * @suppress
 * */
object UniffiWithHandle
