package im.qchat.app.ui.settings

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import im.qchat.core.KtStatus

/** Run a key-transparency check now and settle the sheet state. */
suspend fun checkKeyTransparency(
  core: Core, status: MutableState<KtStatus?>, note: MutableState<String?>, checking: MutableState<Boolean>,
) {
  val result = runCatching { core.client.ktCheckNow() }
  result.onSuccess { status.value = it }
  // On failure the previous status stays as it was; only the note is set.
  result.onFailure { note.value = friendlyError(it) }
  // Runs after either outcome, so the checking flag always clears.
  checking.value = false
}
