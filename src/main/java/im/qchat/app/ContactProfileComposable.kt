/*
 * Builds the contact profile destination: the peer argument is decoded with unhex, and the screen
 * gets callbacks that go back, open the chat or verify route with the peer re-encoded by hex, or
 * open a call route.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.chats.ContactProfileScreen
import im.qchat.app.ui.hex
import im.qchat.app.ui.unhex

internal class ContactProfileComposable(private val nav: NavHostController) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val peer = entry.arguments?.getString("peer").orEmpty().unhex()
        val onBack = remember(nav, entry) { { safeBack(nav, entry) } }
        // Each callback is remembered on the values it captures, so recomposition reuses the same
        // lambda until nav or peer changes, and launchSingleTop keeps repeat taps from stacking a
        // duplicate route.
        val onMessage = remember(nav, peer) {
            { nav.navigate("chat/${peer.hex()}") { launchSingleTop = true } }
        }
        val onVerify = remember(nav, peer) {
            { nav.navigate("verify/${peer.hex()}") { launchSingleTop = true } }
        }
        val onCall = remember(nav, peer) {
            { video: Boolean -> nav.navigate(callRoute(peer, video)) { launchSingleTop = true } }
        }
        ContactProfileScreen(peer = peer, onBack = onBack, onMessage = onMessage, onVerify = onVerify, onCall = onCall)
    }
}
