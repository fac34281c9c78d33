/*
 * Hosts the verification screen for one peer, decoding the peer route argument with unhex and
 * giving the screen only a back callback.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.chats.VerifyScreen
import im.qchat.app.ui.unhex

internal class VerifyComposable(private val nav: NavHostController) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or peer key falls back to an empty string through orEmpty
        // rather than null.
        val peer = entry.arguments?.getString("peer").orEmpty().unhex()
        val onBack = remember(nav, entry) { { safeBack(nav, entry) } }
        VerifyScreen(peer = peer, onBack = onBack)
    }
}
