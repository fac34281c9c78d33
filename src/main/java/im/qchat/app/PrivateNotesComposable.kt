/*
 * Hosts the private notes list with a back callback and a callback that opens the new-note editor.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.notes.PrivateNotesScreen

internal class PrivateNotesComposable(private val nav: NavHostController) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack = remember(nav, entry) { { safeBack(nav, entry) } }
        // launchSingleTop stops a double tap from stacking two editors; the editor pops its own
        // route when it finishes.
        val onNewNote = remember(nav) { { nav.navigate("private-note-new") { launchSingleTop = true } } }
        PrivateNotesScreen(onBack = onBack, onNewNote = onNewNote)
    }
}
