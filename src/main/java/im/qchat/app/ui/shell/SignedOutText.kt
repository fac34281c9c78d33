/*
 * Fixed text that SignedOutScreen shows as its title, body and button label.
 */
package im.qchat.app.ui.shell

/** Exact copy for the signed-out blocker. */
object SignedOutText {
    const val TITLE = "This phone was signed out"
    /**
     * The literals are joined at compile time, so this still counts as a const.
     */
    const val BODY =
        "Your account was recovered or removed this phone from another device. " +
            "Messages on this phone will be erased."
    const val START_AGAIN = "Start again"
}
