package im.qchat.app.ui.components

/** One choice of [PillSelect]: the stored [value] and the shown [label]. */
data class PillOption(val value: String, val label: String)
