/*
 * Builds the header item at the top of the contacts list. It has a title row with search and add
 * buttons, an optional search field and a count label. It shares the searching, query and adding
 * state with SearchAndAddButtons, so toggling search there shows or hides the input here.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.SectionLabel
import im.qchat.core.Conversation

@Composable
fun LazyItemScope.ContactsHeader(
    all : List<Conversation>,
    searching : MutableState<Boolean>,
    query : MutableState<String>,
    adding : MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TabHeader("Contacts") { SearchAndAddButtons(searching, query, adding) }

        // The field appears only while searching is true, and each keystroke writes straight into
        // query.
        if (searching.value) {
            QInput(query.value, { query.value = it }, placeholder = "Search contacts", icon = QIcons.search)
        }

        // Counts all, not any filtered subset: a size of 1 gives "1 contact", while 0 gives "0
        // contacts" and 3 gives "3 contacts".
        SectionLabel("${all.size} ${if (all.size == 1) "contact" else "contacts"}")
    }
}
