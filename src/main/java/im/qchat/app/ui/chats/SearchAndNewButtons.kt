/*
 * Renders two header buttons that only write to caller-owned state.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.theme.Brand

/** The round search + new-chat buttons in the header row. Closing the search
 *  clears the query. */
@Composable
fun SearchAndNewButtons(
    searching: MutableState<Boolean>,
    query: MutableState<String>,
    newMenu: MutableState<Boolean>,
) {
    // Flips `searching`, then clears `query` only when the new value is false, so reopening search
    // starts empty; the accent tint marks search as active.
    RoundIconButton(
        icon = QIcons.search,
        label = "Search",
        onClick = { searching.value = !searching.value; if (!searching.value) query.value = "" },
        tint = if (searching.value) Brand.accent else Brand.soft,
    )
    // Sets `newMenu` to true and never back to false here.
    RoundIconButton(
        icon = QIcons.plus,
        label = "New chat or group",
        onClick = { newMenu.value = true },
        filled = true,
    )
}
