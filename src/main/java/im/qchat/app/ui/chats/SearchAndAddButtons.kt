/*
 * Draws the search toggle and the add button used in the contacts title row.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.theme.Brand

@Composable
fun SearchAndAddButtons(
    searching : MutableState<Boolean>,
    query : MutableState<String>,
    adding : MutableState<Boolean>
) {
    RoundIconButton(
        QIcons.search, "Search",
        {
            searching.value = !searching.value
            // Closing search clears the query, so reopening starts with an empty field.
            if (!searching.value) {
                query.value = ""
            }
        },
        tint = if (searching.value) Brand.accent else Brand.soft,
    )

    // Has the same effect as AddContactButton: it only sets adding to true.
    RoundIconButton(QIcons.plus, "Add contact", { adding.value = true }, filled = true)
}
