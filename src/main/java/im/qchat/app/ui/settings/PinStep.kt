package im.qchat.app.ui.settings

/**
 * The steps of the Recovery PIN modal (SettingsParts.kt).
 */
internal enum class PinStep { Menu, Enter, Confirm, Remove, Done }
