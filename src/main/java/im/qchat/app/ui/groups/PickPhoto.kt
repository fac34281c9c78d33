package im.qchat.app.ui.groups

import android.content.Context
import android.net.Uri
import im.qchat.app.ui.settings.copyIntoApp

// Copies the picked image off the main thread, then stores its path (or null) as the group photo.
internal suspend fun pickPhoto(vm: NewGroupViewModel, context: Context, uri: Uri) {
  val f = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { copyIntoApp(context, uri) }
  // When copyIntoApp returns null, setPhoto still runs and receives a null path.
  vm.setPhoto(f)
}
