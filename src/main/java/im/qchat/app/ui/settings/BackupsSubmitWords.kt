/*
 * Sends the words to key setup or to turning off the separate code, depending on purpose, and
 * clears wordsFor only when that call succeeds.
 */
package im.qchat.app.ui.settings

import androidx.compose.runtime.MutableState

private suspend fun submitWords(
    purpose: WordsFor,
    words: String,
    vm: BackupsViewModel,
    wordsFor: MutableState<WordsFor?>,
) {
    val ok = if (purpose == WordsFor.SetUpKey) {
        vm.enterRecoveryWords(words)
    } else {
        vm.turnOffSeparateCode(words)
    }
    if (ok) wordsFor.value = null
}
