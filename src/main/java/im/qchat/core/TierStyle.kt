/*
 * Mutable data class for one tier's display, in which only color2 may be null.
 */
package im.qchat.core

data class TierStyle(
    var tier: String,
    var label: String,
    var color: String,
    var color2: String?,
    var glyph: String,
    var showLabel: Boolean,
    var badge: Boolean,
    var sort: Int,
) {
    companion object
}
