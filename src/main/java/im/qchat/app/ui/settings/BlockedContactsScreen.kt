/*
 * Lists the contacts returned by core.client.blockedContacts and lets each be unblocked. The
 * reload counter is the key of the loading effect, so raising it after a successful unblock
 * fetches the list again instead of removing the row locally. list stays null until a load
 * succeeds; while it is null neither the empty text nor the card shows. Failures of loading and of
 * unblocking share one error line.
 */
package im.qchat.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QScreen
import im.qchat.app.ui.components.QTextLink
import im.qchat.app.ui.components.Title
import im.qchat.app.ui.core
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.title
import im.qchat.core.Conversation
import kotlinx.coroutines.launch

/** Settings → Privacy → Blocked contacts: everyone I blocked, each with Unblock. */
@Composable
fun BlockedContactsScreen(onBack: () -> Unit) {
    val core = core()
    val scope = rememberCoroutineScope()
    // Raising this re-runs the LaunchedEffect below, which reloads the list.
    var reload by remember { mutableIntStateOf(0) }
    var list by remember { mutableStateOf<List<Conversation>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(reload) {
        // A failed load leaves list as it was, so old rows stay on screen; a successful load does
        // not clear an error.
        runCatching { core.client.blockedContacts() }.onSuccess { list = it }.onFailure { error = friendlyError(it) }
    }
    BackHandler(onBack = onBack)
    QScreen {
        QTextLink("\u2039 Back", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Title("Blocked contacts", "Blocked people can't message or call you, and don't see that you blocked them.")
            error?.let { Text(it, color = Brand.danger, fontSize = 12.sp, lineHeight = 16.sp) }
            val l = list
            // Shown only after a load succeeded with no one in it.
            if (l != null && l.isEmpty()) Text("No one is blocked", color = Brand.dim, fontSize = 13.sp, lineHeight = 19.sp)
            if (!l.isNullOrEmpty()) RowsCard {
                l.forEachIndexed { i, c ->
                    if (i > 0) RowDivider()
                    SettingsRow(title = title(c), trailing = {
                        QButton("Unblock", {
                            scope.launch {
                                // Unblocks the peer; on success the error line is cleared and the
                                // list is fetched again.
                                runCatching { core.client.setBlocked(c.peer, false) }
                                    .onSuccess { error = null; reload++ }.onFailure { error = friendlyError(it) }
                            }
                        }, kind = QButtonKind.Ghost, size = QButtonSize.Sm, fullWidth = false)
                    })
                }
            }
        }
    }
}
