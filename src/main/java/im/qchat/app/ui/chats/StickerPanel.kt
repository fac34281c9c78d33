/*
 * Builds the sticker picker under the chat composer. StickerPanel collects pack order, hidden
 * packs and recent keys from AppPrefs as Compose state, picks one list (search hits, the recents
 * or the active pack) and hands it to StickerGrid, while StickerTabs changes which pack id is
 * active. The shared StickerPanelState.searching flag is set by the search field and hides the tab
 * row while it is true. Every pick writes the sticker key to the recents in prefs before it
 * reaches the caller.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.StickerDef
import im.qchat.app.ui.components.StickerImage
import im.qchat.app.ui.components.StickerPack
import im.qchat.app.ui.components.StickerPacks
import im.qchat.app.ui.settings.AppPrefs
import im.qchat.app.ui.theme.Brand

/** Id of the recently-used tab. */
private const val RECENTS = "recent"

/**
 * The sticker panel under the composer: a search field, the grid of the chosen pack (or of the
 * search hits, or of recently sent stickers) and the pack tabs. A tap sends the sticker through
 * [onPick] and records it as recent.
 */
@Composable
internal fun StickerPanel(state: StickerPanelState, onPick: (StickerDef) -> Unit) {
    val context = LocalContext.current
    val prefs = remember { AppPrefs.of(context) }
    val order by prefs.stickerPackOrder.collectAsState()
    val hidden by prefs.hiddenStickerPacks.collectAsState()
    val recentKeys by prefs.stickerRecents.collectAsState()
    // Recomputed only when the order or hidden set changes, so StickerPacks.all is not re-read on
    // other recompositions.
    val packs = remember(order, hidden) { StickerPacks.arranged(StickerPacks.all(context), order, hidden) }
    // Stored keys that byKey cannot resolve are dropped, so recents may be shorter than
    // recentKeys.
    val recents = remember(recentKeys) { recentKeys.mapNotNull { StickerPacks.byKey(context, it) } }
    // Chosen once with no remember key: recents if any exist, else the first pack id, else RECENTS
    // when there are no packs. It is not updated later, so if the active pack is later hidden, the
    // lookup below finds nothing and the grid is empty.
    var active by remember { mutableStateOf(if (recents.isNotEmpty()) RECENTS else packs.firstOrNull()?.id ?: RECENTS) }
    var query by remember { mutableStateOf("") }
    val gridState = rememberLazyGridState()

    // Search hits win only when the query has non-blank text; otherwise the active tab decides.
    val shown = when {
        state.searching && query.isNotBlank() -> StickerPacks.search(packs, query)
        active == RECENTS -> recents
        else -> packs.firstOrNull { it.id == active }?.stickers.orEmpty()
    }
    val pick: (StickerDef) -> Unit = { s ->
        prefs.addRecentSticker(s.key)
        onPick(s)
    }
    Column(Modifier.fillMaxWidth().height(300.dp).padding(top = 8.dp).background(Brand.surface, RoundedCornerShape(16.dp))) {
        // searching follows isNotEmpty while the list above uses isNotBlank, so a query of two
        // spaces sets searching but still shows the active tab's stickers.
        StickerSearchField(
            query = query,
            onQueryChanged = { query = it; state.searching = it.isNotEmpty() },
            onClear = { query = ""; state.searching = false },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        )
        Box(Modifier.weight(1f)) {
            // Any empty list gets a message, not only recents. While searching, it reads "No
            // stickers match."; otherwise an empty pack also shows the recents hint.
            if (shown.isEmpty()) {
                Text(
                    if (state.searching) "No stickers match." else "Stickers you send show up here.",
                    color = Brand.dim, fontSize = 12.sp, modifier = Modifier.align(Alignment.Center),
                )
            } else {
                // Tap and long press both go through pick, so either one records the recent and
                // sends.
                StickerGrid(stickers = shown, state = gridState, onStickerTap = pick, onLongPress = pick)
            }
        }
        // The tab row is left out while searching, which frees height for the weighted grid box.
        if (!state.searching) {
            StickerTabs(
                categories = packs,
                activeCategoryId = active,
                onTabTap = { active = it },
                recents = recents.isNotEmpty(),
            )
        }
    }
}

/** The sticker search box with a clear action while it holds text. */
@Composable
internal fun StickerSearchField(query: String, onQueryChanged: (String) -> Unit, onClear: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        QInput(query, onQueryChanged, placeholder = "Search stickers", icon = QIcons.search, modifier = Modifier.weight(1f))
        // The clear button appears only while the field holds text; onClear empties the query and
        // ends searching.
        if (query.isNotEmpty()) RoundIconButton(QIcons.close, "Clear search", onClear, size = 32.dp, iconSize = 14.dp)
    }
}

/** Stickers in rows of four; a long press does what a tap does. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun StickerGrid(
    stickers: List<StickerDef>,
    state: LazyGridState,
    onStickerTap: (StickerDef) -> Unit,
    onLongPress: (StickerDef) -> Unit,
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        state = state,
        contentPadding = PaddingValues(8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Items are keyed by sticker key, and Compose lazy grids require those keys to be unique
        // within one list.
        items(stickers, key = { it.key }) { s ->
            Box(
                Modifier
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .combinedClickable(onClick = { onStickerTap(s) }, onLongClick = { onLongPress(s) })
                    .semantics { contentDescription = "Sticker ${s.emoji}" },
                contentAlignment = Alignment.Center,
            ) {
                StickerImage(s.packId, s.id, s.emoji, 64.dp, showUpdateHint = false)
            }
        }
    }
}

/** The pack tabs (recently used first, when there are any), each shown by its first sticker. */
@Composable
internal fun StickerTabs(
    categories: List<StickerPack>,
    activeCategoryId: String?,
    onTabTap: (String) -> Unit,
    recents: Boolean = false,
) {
    LazyRow(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (recents) {
            // Pack ids must differ from RECENTS, or this key would clash with a pack's key and
            // both tabs would show as active.
            item(key = RECENTS) {
                Tab(active = activeCategoryId == RECENTS, label = "Recent", onClick = { onTabTap(RECENTS) }) {
                    Text("🕘", fontSize = 18.sp)
                }
            }
        }
        items(categories, key = { it.id }) { pack ->
            Tab(active = activeCategoryId == pack.id, label = pack.name, onClick = { onTabTap(pack.id) }) {
                // A pack with no stickers falls back to the first letter of its name.
                val first = pack.stickers.firstOrNull()
                if (first != null) StickerImage(first.packId, first.id, first.emoji, 26.dp, showUpdateHint = false)
                else Text(pack.name.take(1), color = Brand.text, fontSize = 14.sp)
            }
        }
    }
}

/**
 * A 40 dp tab tinted with the accent at 18% alpha when active; the label is used only as its
 * content description.
 */
@Composable
private fun Tab(active: Boolean, label: String, onClick: () -> Unit, icon: @Composable () -> Unit) {
    Box(
        Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (active) Brand.accent.copy(alpha = 0.18f) else Brand.surface)
            .clickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { icon() }
}
