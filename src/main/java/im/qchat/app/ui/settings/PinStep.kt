package im.qchat.app.ui.settings

/**
 * Private to this file, so steps can be reordered without affecting other files.
 */
private enum class PinStep { Menu, Enter, Confirm, Remove, Done }
