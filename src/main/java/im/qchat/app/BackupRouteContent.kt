/*
 * Hosts the backups screen in a navigation destination and turns its back and restore callbacks
 * into calls on the controller it holds.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.settings.BackupsScreen

/**
 * Content of the backups destination: goes back or opens the restore flow.
 */
internal class BackupRouteContent(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered callbacks are reused across recomposition until their keys change.
        // launchSingleTop keeps a second restore destination from stacking on top of an existing
        // one.
        BackupsScreen(
            onBack = remember(nav, entry) { { safeBack(nav, entry) } },
            onRestore = remember(nav) { { nav.navigate("backup-restore") { launchSingleTop = true } } },
        )
    }
}
