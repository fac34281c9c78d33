/*
 * Holds the history-sharing choice for linking a device; a null days value yields no
 * HistoryChoice.
 */
package im.qchat.app.ui.settings

import im.qchat.app.data.devices.HistoryChoice
import im.qchat.app.data.devices.HistoryEstimate

data class LinkChoiceState(
  val days: Int? = 30,
  val includeMedia: Boolean = false,
  val estimate: HistoryEstimate? = null,
) {
  val choice: HistoryChoice? get() = days?.let { HistoryChoice(it, includeMedia) }
}
