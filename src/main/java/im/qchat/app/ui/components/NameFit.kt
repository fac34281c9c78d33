/*
 * Pairs an integer name width with a flag for showing a tag.
 */
package im.qchat.app.ui.components

data class NameFit(
    val nameWidth: Int,
    val showTag: Boolean,
)
