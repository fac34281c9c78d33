package im.qchat.app.ui.settings

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import im.qchat.core.KtStatus
import im.qchat.core.QEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** On a KeyTransparency event, re-reads the status; keeps the previous one if that fails. */
internal class KtStatusCollector(
  private val scope: CoroutineScope,
  private val core: Core,
  private val state: MutableState<KtStatus?>,
) : FlowCollector<QEvent> {
  override suspend fun emit(value: QEvent) {
    // Other events are ignored without reading the status.
    if (value !is QEvent.KeyTransparency) return
    val fresh = scope.runCatching { core.client.ktStatus() }.getOrNull()
    // A failed read gives null, which keeps the old status so the sheet doesn't fall back to
    // "Loading…".
    state.value = fresh ?: state.value
  }
}
