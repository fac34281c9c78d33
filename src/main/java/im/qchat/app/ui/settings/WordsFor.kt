package im.qchat.app.ui.settings

enum class WordsFor { SetUpKey, CodeOff }
