package im.qchat.app.ui.chats

/** Maps a list index to the content type of the item at that index. */
class ItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType runs. A null result is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
