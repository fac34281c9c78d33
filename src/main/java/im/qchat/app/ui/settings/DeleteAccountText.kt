/*
 * Holds the fixed English wording for the delete-account screen: a bullet list of what is removed,
 * an introduction, what stays behind, a hint line, and the word DELETE.
 */
package im.qchat.app.ui.settings

/** Wording for deleting the account. */
object DeleteAccountText {

  /** What disappears — a bullet list. */
  val DELETED = listOf(
    "Your account, every linked device and their keys",
    "Your profile (name and photo)",
    "Your licence (remaining time is not refunded)",
    "Messages waiting on the server for your devices",
    "Your files and encrypted backups on the server (scheduled for deletion)",
    "Your username, which becomes free for someone else",
  )

  /**
   * These are compile-time constants, so the text has no per-locale variant.
   */
  const val INTRO = "This deletes your Q Chat account for good. It can't be undone."
  const val KEPT = "Messages your contacts already received stay on their devices. Everything on this phone is erased and the app returns to the start screen."
  const val NO_USERNAME = "DELETE"
  const val HINT = "Erase your account and free your username"
}
