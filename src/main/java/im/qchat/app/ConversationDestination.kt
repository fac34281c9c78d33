/*
 * Builds the conversation route's screen: it reads the hex peer key and optional name from the
 * back stack entry's arguments, decodes the key, and hands it to ConversationScreen together with
 * remembered callbacks for going back, opening the contact page and starting a call.
 */
package im.qchat.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.chats.ConversationScreen
import im.qchat.app.ui.hex
import im.qchat.app.ui.unhex

/** Conversation route: the peer key arrives hex-encoded, the display name
 *  as an optional query argument where an empty value means no hint. */
@Composable
internal fun ConversationDestination(
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val peer = entry.arguments?.getString("peer").orEmpty().unhex()
    // An empty name becomes null, undoing the shell's encoding, where a null name is sent as
    // "name=".
    val name = entry.arguments?.getString("name")?.takeIf { it.isNotEmpty() }
    val onBack: () -> Unit = remember(nav, entry) {
        { safeBack(nav, entry) }
    }
    val onOpenContact: () -> Unit = remember(nav, peer) {
        {
            // The decoded key is hex-encoded again to build the contact route.
            nav.navigate("contact/${peer.hex()}") { launchSingleTop = true }
        }
    }
    // The Boolean picks video or voice, and callRoute turns it into a route.
    val onCall: (Boolean) -> Unit = remember(nav, peer) {
        { isVideo ->
            nav.navigate(callRoute(peer, isVideo)) { launchSingleTop = true }
        }
    }
    ConversationScreen(
        peer = peer,
        peerNameHint = name,
        onBack = onBack,
        onOpenContact = onOpenContact,
        onCall = onCall,
    )
}
