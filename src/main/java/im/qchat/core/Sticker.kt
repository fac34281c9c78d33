package im.qchat.core

/** One sticker inside a pack: the pack id, its sticker id, and the emoji
tag attached to it. */
data class Sticker (
    var `packId`: kotlin.String, 
    var `stickerId`: kotlin.String, 
    var `emoji`: kotlin.String
) {
    /**
     * Nothing here checks that the ids or emoji are non-empty.
     */
    companion object
}
