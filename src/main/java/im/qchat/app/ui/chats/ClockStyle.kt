package im.qchat.app.ui.chats

import android.content.Context
import android.text.format.DateFormat

/**
 * The phone's 12/24-hour clock setting, read at start and on every resume so times drawn without a
 * context follow it.
 */
object ClockStyle {
    @Volatile
    private var h24 = false

    fun refresh(context: Context) {
        h24 = DateFormat.is24HourFormat(context)
    }

    fun is24h(): Boolean = h24
}
