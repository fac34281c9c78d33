/*
 * File sources restore from their stored path; any other source kind asks the view model to look
 * on the server.
 */
package im.qchat.app.ui.settings

import im.qchat.app.data.backups.BackupSourceRef

internal suspend fun restoreFromSource(src: BackupSourceRef, vm: RestoreViewModel) {
    if (src is BackupSourceRef.File) vm.useFile(src.path) else vm.lookOnServer()
}
