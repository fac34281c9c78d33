/*
 * Takes three caller-owned MutableState holders and passes them to SearchAndNewButtons in the
 * title row, which writes them, while this header reads `searching` and `query` back, so a tap on
 * a button recomposes the header with the search field shown or hidden.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.SectionLabel

/** Head above the conversations list: the tab title row (with search + new-chat),
 *  the search field while searching, and the section label. */
@Composable
fun LazyItemScope.ChatsListHeader(
    searching: MutableState<Boolean>,
    query: MutableState<String>,
    newMenu: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        TabHeader(
            title = "Chats",
            actions = { SearchAndNewButtons(searching, query, newMenu) },
        )
        // The field exists only while `searching` is true; its text lives in `query`, which the
        // search button clears when search is turned off.
        if (searching.value) {
            QInput(value = query.value, onValueChange = { query.value = it },
                placeholder = "Search chats", icon = QIcons.search)
        }
        SectionLabel("Conversations")
    }
}
