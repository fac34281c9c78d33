/*
 * Copies the picked backup into app storage and passes its path to useFile; nothing happens when
 * the copy returns null.
 */
package im.qchat.app.ui.settings

import android.content.Context
import android.net.Uri

internal suspend fun pickAndUse(vm: RestoreViewModel, context: Context, uri: Uri) {
    copyPickedUri(context, uri)?.let { vm.useFile(it) }
}
