/*
 * Reaches from inside dialog content to the hosting window and resets its size, position and
 * cutout handling.
 */
package im.qchat.app.ui.components

import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

// Stretches the enclosing dialog window over the whole screen, including the display cutout.
@Composable
fun FullScreenDialogWindow() {
    val view = LocalView.current
    // SideEffect runs after each successful composition, so the window settings are reapplied
    // whenever the dialog recomposes.
    SideEffect {
        (view.parent as? DialogWindowProvider)?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.TOP)
            attributes = attributes.apply {
                x = 0
                y = 0
                // The cutout mode field exists only from API 28.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
    }
}
