/*
 * Receives progress reports as a phase with done and total counts, and a lambda can implement it.
 */
package im.qchat.core

fun interface BackupListener {

    fun onProgress(phase: BackupPhase, done: ULong, total: ULong)

    companion object
}
