/*
 * Declares two enum constants, SetUpKey and CodeOff, with no other members.
 */
package im.qchat.app.ui.settings

enum class WordsFor { SetUpKey, CodeOff }
