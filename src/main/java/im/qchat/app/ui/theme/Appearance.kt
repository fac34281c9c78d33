package im.qchat.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Current bubble style provided to the subtree.
 */
val LocalBubbleStyle = staticCompositionLocalOf { BubbleStyle() }
