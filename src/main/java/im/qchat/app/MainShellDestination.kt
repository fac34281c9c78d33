/*
 * Turns each main-shell action into a navigation call on the shared NavHostController and hands
 * them all to MainShell in one ShellActions bundle. Each lambda is keyed on nav alone, so it keeps
 * the same instance across recompositions until the controller changes. Peer keys go into routes
 * as hex text, and the conversation and contact routes are decoded again by their own
 * destinations.
 */
package im.qchat.app

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import im.qchat.app.ui.hex
import im.qchat.app.ui.shell.MainShell
import im.qchat.app.ui.shell.ShellActions

/** Top-level shell. Each cross-tab push is launchSingleTop, and every
 *  callback is remembered against the nav controller. */
@Composable
internal fun MainShellDestination(
    nav: NavHostController,
) {
    // A null name is sent as an empty "name=" value, which ConversationDestination reads back as
    // null. Uri.encode escapes reserved characters, so a name like "A&B" becomes "A%26B" and
    // cannot break the query string.
    val onChat: (ByteArray, String?) -> Unit = remember(nav) {
        { pk, nm ->
            nav.navigate("chat/${pk.hex()}?name=${Uri.encode(nm.orEmpty())}") { launchSingleTop = true }
        }
    }
    val onContact: (ByteArray) -> Unit = remember(nav) {
        { pk ->
            nav.navigate("contact/${pk.hex()}") { launchSingleTop = true }
        }
    }
    val onLinkDevice: () -> Unit = remember(nav) {
        {
            nav.navigate("link-device") { launchSingleTop = true }
        }
    }
    val onProfileEdit: () -> Unit = remember(nav) {
        {
            nav.navigate("profile/edit") { launchSingleTop = true }
        }
    }
    // This builds the route with the same callRoute helper as the conversation screen, so a call
    // started from either place opens the same destination.
    val onCall: (ByteArray, Boolean) -> Unit = remember(nav) {
        { pk, isVideo ->
            nav.navigate(callRoute(pk, isVideo)) { launchSingleTop = true }
        }
    }
    val onGroupNew: () -> Unit = remember(nav) {
        {
            nav.navigate("group-new") { launchSingleTop = true }
        }
    }
    val onGroup: (String) -> Unit = remember(nav) {
        { groupId ->
            nav.navigate("group/$groupId") { launchSingleTop = true }
        }
    }
    val onDevices: () -> Unit = remember(nav) {
        {
            nav.navigate("devices") { launchSingleTop = true }
        }
    }
    val onBackups: () -> Unit = remember(nav) {
        {
            nav.navigate("backups") { launchSingleTop = true }
        }
    }
    val onPrivateNoteNew: () -> Unit = remember(nav) {
        {
            nav.navigate("private-note-new") { launchSingleTop = true }
        }
    }
    val onPrivateNotes: () -> Unit = remember(nav) {
        {
            nav.navigate("private-notes") { launchSingleTop = true }
        }
    }
    // The callbacks are passed by name into ShellActions, so their argument order does not matter.
    MainShell(
        actions = ShellActions(
            openChat = onChat, openContact = onContact,
            linkDevice = onLinkDevice, editProfile = onProfileEdit,
            startCall = onCall, newGroup = onGroupNew, openGroup = onGroup,
            devices = onDevices, backups = onBackups,
            newPrivateNote = onPrivateNoteNew, privateNotes = onPrivateNotes,
        ),
    )
}
