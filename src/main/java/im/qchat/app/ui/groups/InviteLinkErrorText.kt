package im.qchat.app.ui.groups

import im.qchat.app.ui.settings.friendlyError

/** Turns a failure into the text shown to the user. */
internal val inviteLinkErrorText: (Throwable) -> String = ::friendlyError
