/*
 * Holds the user-facing wording for group invite links as constants and small formatters. infoRow
 * condenses the link's on/off state and its pending request count into one row label.
 */
package im.qchat.app.ui.groups

/** Strings for invite links. */
object InviteText {
    const val TOGGLE_HINT =
        "Anyone with the link can ask to join. An admin approves every request."
    const val APPROVE_HINT = "Always on: an admin approves everyone who asks to join."
    const val PRIVACY =
        "The link's key never reaches Q Chat servers. They only see an encrypted preview."
    const val GONE = "This link no longer works"
    const val GONE_HINT = "An admin reset the link or turned it off. Ask them for a new one."
    const val NO_REQUESTS = "No requests right now."

    fun shareText(title: String, url: String) = "Join “$title” on Q Chat: $url"

    fun requests(n: Int) = "Requests to join · $n"
    /**
     * Member-count wording comes from GroupText.members rather than being spelled out here.
     */
    fun members(n: Int) = GroupText.members(n)
    /** Confirmation after asking: says who will see the name. */
    fun sent(title: String) =
        "An admin of “$title” will see your name and photo. You'll join when they approve."

    /** One line for the group-info row. */
    fun infoRow(on: Boolean, requests: Int): String = when {
        // When the link is off, the request count is ignored. Exactly one request gets the
        // singular wording, so 3 gives "On · 3 requests".
        !on -> "Off"
        requests == 0 -> "On"
        requests == 1 -> "On · 1 request"
        else -> "On · $requests requests"
    }
}
