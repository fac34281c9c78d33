package im.qchat.app.ui.chats

/** Discards a picked attachment. */
internal fun discardPickedMedia(item: PickedMedia) = item.discard()
