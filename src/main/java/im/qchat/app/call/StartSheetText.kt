/*
 * Strings for a call start sheet, two of them optional, plus a ring flag.
 */
package im.qchat.app.call

data class StartSheetText(
    val title: String,
    val body: String,
    val primary: String,
    val quiet: String?,
    val capLine: String?,
    val ring: Boolean,
)
