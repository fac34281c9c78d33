/*
 * Holds four composable lambdas as object fields, so each is built once when the object
 * initializes; each lambda only forwards its arguments, by name, to one underscore-named
 * composable.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object ComposableSingletonsMediaComposeScreenKt {

    internal val lambda_1: @Composable (PickedMedia, Boolean) -> Unit =
        { preview: PickedMedia, selected: Boolean ->
            _BottomStripThumbPreview(preview = preview, selected = selected)
        }

    internal val lambda_2: @Composable (PickedMedia, Modifier) -> Unit =
        { preview: PickedMedia, modifier: Modifier ->
            _QuickPreview(preview = preview, modifier = modifier)
        }

    internal val lambda_3: @Composable () -> Unit = {
        _ActionPill()
    }

    internal val lambda_4: @Composable () -> Unit = {
        _ChipDivider()
    }
}
