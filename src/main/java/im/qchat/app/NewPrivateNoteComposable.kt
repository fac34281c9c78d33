/*
 * Hosts the note editor and decides where it leads: back through safeBack, or on completion
 * forward to the notes list.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.notes.NewPrivateNoteScreen

internal class NewPrivateNoteComposable(private val nav: NavHostController) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack = remember(nav, entry) { { safeBack(nav, entry) } }
        val onDone = remember(nav) {
            {
                nav.navigate("private-notes") {
                    // Popping the editor inclusively removes it from the stack, so pressing back
                    // from the list after finishing does not return to the completed editor.
                    popUpTo("private-note-new") { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
        NewPrivateNoteScreen(onBack = onBack, onDone = onDone)
    }
}
