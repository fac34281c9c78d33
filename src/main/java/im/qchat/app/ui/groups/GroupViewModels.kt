package im.qchat.app.ui.groups

/** The error's own message, or a generic one when it has none. */
val plainError: (Throwable) -> String = { t ->
  t.message ?: "Something went wrong. Please try again."
}
