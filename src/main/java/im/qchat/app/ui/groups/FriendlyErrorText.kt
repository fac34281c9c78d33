/*
 * Exposes friendlyError as a private function object mapping any Throwable to a String.
 */
package im.qchat.app.ui.groups

import im.qchat.app.ui.settings.friendlyError

private object FriendlyErrorText : (Throwable) -> String {
  override fun invoke(t: Throwable): String = friendlyError(t)
}
