/*
 * Holds one reaction's emoji, its count and the mine flag.
 */
package im.qchat.app.ui.components

data class ReactionChip(
    val emoji: String,
    val count: Int,
    val mine: Boolean,
)
