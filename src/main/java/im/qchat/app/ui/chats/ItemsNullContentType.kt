package im.qchat.app.ui.chats

/** Default content type for list items: none. */
object ItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
