/*
 * Suspends until the view model's deleteServerBackup call finishes, adding nothing.
 */
package im.qchat.app.ui.settings

private suspend fun deleteServerBackup(vm: BackupsViewModel) {
    vm.deleteServerBackup()
}
