/*
 * Calls the latest ended callback, read through State when the event fires, once playback reaches
 * its ended state.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.State

import androidx.media3.common.Player

class VideoEndListener internal constructor(
    private val ended: State<() -> Unit>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) ended.value.invoke()
    }
}
