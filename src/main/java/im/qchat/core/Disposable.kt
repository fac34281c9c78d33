/*
 * Declares one destroy method for objects that are torn down by calling it.
 */
package im.qchat.core

/**
 * @suppress
 */
interface Disposable {
    fun destroy()
}
