package im.qchat.app.ui.chats

/** No-op boolean setter. */
private object BooleanNoOp : (Boolean) -> Unit {
    /**
     * Ignores the value, for slots that need a setter but must change nothing.
     */
    override fun invoke(value: Boolean) = Unit
}
