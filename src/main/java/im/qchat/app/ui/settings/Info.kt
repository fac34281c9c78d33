/*
 * Each constant bundles the visible title of one informational settings row with the fixed
 * explanation shown for it, so a row is chosen by naming its constant.
 */
package im.qchat.app.ui.settings

/** Each info row: a title and a line of plain-language explanation. */
enum class Info(val title: String, val text: String) {
  /**
   * Constants are declared in display-independent order, but Info.entries and values() return them
   * in exactly this declaration order.
   */
  Username("Username",
    "People find you by this username. It's the only thing that identifies you: no phone number, no email."),
  RecoveryKey("Recovery key",
    "Your Recovery Key (24 words) was shown once, when you created your account. It is never stored on this phone or on Q Chat servers, so it can't be displayed again. If you've lost it, keep this phone signed in: it is the only way into your account."),
  BuyKey("Buy key",
    "Licence keys are sold separately, not in the app. When you have a key, tap Enter key and enter it here."),
  Keys("Your keys",
    "Your identity and message keys are created on your devices and never leave them. Q Chat servers only store and relay encrypted data they can't read."),
  /**
   * Unlike the other rows, this text is a literal build label, so it changes only when this entry
   * is edited.
   */
  Build("Build",
    "Q Chat 0.1.451 (451) · debug"),
  Audit("Audit status",
    "This is a preview. The app and its cryptography have not yet been independently audited."),
  Source("Source code",
    "Q Chat is open source under the GNU AGPL-3.0 licence."),
  PrivacyPolicy("Privacy policy",
    "The privacy policy will be published before the public release."),
  Transparency("Transparency report",
    "Transparency reports will be published here once Q Chat is live."),
  Licences("Licences",
    "Q Chat is licensed under the GNU AGPL-3.0 and uses open-source components under their own licences."),
}
