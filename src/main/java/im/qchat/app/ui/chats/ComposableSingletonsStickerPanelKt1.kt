/*
 * Lays out a sticker panel as a full-size column on the brand surface, with a search field on top,
 * a grid in the leftover height and a tab row below. Calling the object invokes it like a
 * composable; every callback is empty.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import im.qchat.app.ui.components.StickerPack
import im.qchat.app.ui.theme.Brand

/**
 * Sample sticker panel layout built from [PreviewStickers] with no-op callbacks.
 */
object ComposableSingletonsStickerPanelKt1 {

    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxSize().background(Brand.surface)) {
            // The query is fixed at an empty string and onQueryChanged discards its input, so
            // nothing here ever updates it.
            StickerSearchField(
                query = "",
                onQueryChanged = {},
                onClear = {},
                modifier = Modifier.padding(12.dp),
            )

            // This box is the only weighted child, so it gets the height left after the search
            // field and tabs are measured.
            Box(modifier = Modifier.weight(1f)) {
                // Remembered inside the box, the grid state keeps its scroll position across
                // recompositions of this panel.
                val gridState = rememberLazyGridState()
                StickerGrid(
                    stickers = PreviewStickers,
                    state = gridState,
                    onStickerTap = {},
                    onLongPress = {},
                )
            }

            // activeCategoryId equals the id of the only pack in the list.
            StickerTabs(
                categories = listOf(
                    StickerPack(
                        id = "ice-friends",
                        displayName = "Frosty Friends",
                        trayIconRelative = "tray.webp",
                        stickers = PreviewStickers,
                    ),
                ),
                activeCategoryId = "ice-friends",
                onTabTap = {},
            )
        }
    }
}
