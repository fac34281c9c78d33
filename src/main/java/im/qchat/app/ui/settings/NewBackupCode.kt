package im.qchat.app.ui.settings

/** A freshly created backup code: its words and the picked positions. */
data class NewBackupCode(val words: List<String>, val picks: List<Int>)
