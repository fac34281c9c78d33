/*
 * Lays out the home screen: banners, the current tab's body and the tab bar. MainShell holds the
 * selected tab id in saveable state. The tab bar writes it, the `when` picks the matching body,
 * and each body forwards its navigation to the ShellActions lambdas. A back handler is active only
 * away from the first tab. The username and background prompts are composed after the main column.
 */
package im.qchat.app.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.calls.CallsTab
import im.qchat.app.ui.chats.ChatsTab
import im.qchat.app.ui.chats.ContactsTab
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.TabBarTab
import im.qchat.app.ui.settings.BackgroundPrompt
import im.qchat.app.ui.settings.KeyTransparencyBanner
import im.qchat.app.ui.settings.LicenceBanner
import im.qchat.app.ui.settings.SettingsTab
import im.qchat.app.ui.settings.UsernameConfirmPrompt
import im.qchat.app.ui.theme.Brand

/** The home screen: the licence and key transparency banners (when they have text), the tab body, the tab bar at the bottom. */
@Composable
fun MainShell(actions: ShellActions) {
    // The list is rebuilt on every composition. Its ids must match the branches of the `when`
    // below, or a tab renders an empty body.
    val tabs = listOf(
        TabBarTab("chats", "Chats", QIcons.chats),
        TabBarTab("contacts", "Contacts", QIcons.contacts),
        TabBarTab("calls", "Calls", QIcons.calls),
        TabBarTab("settings", "Settings", QIcons.settings),
    )
    // rememberSaveable keeps the chosen tab across configuration changes and state restore. It
    // starts on "chats", the first entry.
    var current by rememberSaveable { mutableStateOf(tabs.first().id) }
    // Back on another tab returns to the first one before leaving the app.
    BackHandler(enabled = current != tabs.first().id) { current = tabs.first().id }
    // The column keeps the banner and the tabs below the status bar; the tabs' own padding then adds none.
    Column(Modifier.fillMaxSize().background(Brand.bg).statusBarsPadding()) {
        // Both banners sit above the tab body, so when they show they shrink the body rather than
        // cover it.
        LicenceBanner(Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
        KeyTransparencyBanner(Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
        // weight(1f) gives the body all the height left between the banners and the tab bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (current) {
                "chats" -> ChatsTab(onOpenChat = actions.openChat, onOpenGroup = actions.openGroup, onNewGroup = actions.newGroup, onNewPrivateNote = actions.newPrivateNote)
                "contacts" -> ContactsTab(onOpenContact = actions.openContact, onOpenChat = actions.openChat)
                "calls" -> CallsTab(onCall = actions.startCall)
                "settings" -> SettingsTab(
                    onLinkDevice = actions.linkDevice,
                    onEditProfile = actions.editProfile,
                    onDevices = actions.devices,
                    onBackups = actions.backups,
                    onPrivateNotes = actions.privateNotes,
                )
            }
        }
        // Selecting a tab only swaps the id, so the previous tab body leaves composition.
        TabBar(tabs, current) { current = it }
    }
    // These two prompts are composed outside the column, after it, so they take no space in its
    // layout.
    UsernameConfirmPrompt()
    BackgroundPrompt()
}

/** The bottom bar: one icon and label per tab, the current one lit, with its badge count. */
@Composable
private fun TabBar(tabs: List<TabBarTab>, current: String, onSelect: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Brand.surface).navigationBarsPadding().height(60.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tabs.forEach { tab ->
            val on = tab.id == current
            val color = if (on) Brand.accent else Brand.dim
            // Each tab takes an equal width. The click has no visual indication, and the selected
            // flag and Tab role describe the tab for accessibility.
            Column(
                Modifier.weight(1f)
                    .semantics { selected = on }
                    .clickable(remember { MutableInteractionSource() }, null, role = Role.Tab) { onSelect(tab.id) }
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    QIcon(tab.icon, size = 22.dp, tint = color)
                    // The badge shows only for a positive count.
                    if (tab.badge > 0) {
                        Text(
                            if (tab.badge > 99) "99+" else "${tab.badge}",
                            color = Brand.onAccent, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.align(Alignment.TopEnd).padding(start = 14.dp)
                                .background(Brand.accent, androidx.compose.foundation.shape.CircleShape)
                                .padding(horizontal = 4.dp),
                        )
                    }
                }
                Text(tab.label, color = color, fontSize = 11.sp)
            }
        }
    }
}
