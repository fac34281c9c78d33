/*
 * Shows the sticker section of settings. It reads the saved pack order, the hidden pack ids and
 * the recent stickers from AppPrefs, and sorts the packs by the saved order. It then hands them to
 * a list that holds no state of its own and reports changes through callbacks. A move saves a new
 * complete id order, which updates the collected state and recomputes the arranged list.
 * Visibility changes go straight to the prefs setter.
 */
package im.qchat.app.ui.settings

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QToggle
import im.qchat.app.ui.components.SectionLabel
import im.qchat.app.ui.components.StickerAsset
import im.qchat.app.ui.components.StickerPack
import im.qchat.app.ui.components.StickerPacks
import im.qchat.app.ui.components.qAlpha
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme

/** Sticker-pack order and visibility settings, plus clearing recent stickers. */
@Composable
fun StickerSettingsSection() {
    val ctx = LocalContext.current
    val prefs = AppPrefs.of(ctx)
    // collectAsState makes this section recompose whenever the stored value changes, so saved
    // edits appear without any local state.
    val order by prefs.stickerPackOrder.collectAsState()
    val hidden by prefs.hiddenStickerPacks.collectAsState()
    val recents by prefs.stickerRecents.collectAsState()

    // Packs arranged in the user's saved order.
    val all = remember { StickerPacks.all(ctx) }
    // Keyed on both inputs, so the packs are only re-sorted when the saved order actually changes.
    val packs = remember(all, order) { StickerPacks.arranged(all, order) }

    SectionLabel("Stickers", Modifier.padding(top = 12.dp))
    // onMove builds the id list from the packs as shown, not from the saved order, so every
    // displayed pack ends up in the saved list. Removing and then inserting moves one entry: ids
    // [a,b,c] with move(2,1) become [a,b] and then [a,c,b].
    StickerPackList(
        packs = packs,
        hidden = hidden,
        onMove = { from, to ->
            val mutable = packs.map { it.id }.toMutableList()
            mutable.add(to, mutable.removeAt(from))
            prefs.setStickerPackOrder(mutable)
        },
        onHidden = prefs::setStickerPackHidden,
    )
    // The button is enabled only while recents is non-empty; the toast appears after the prefs
    // call returns.
    QButton(
        text = "Clear recent stickers",
        onClick = {
            prefs.clearRecentStickers()
            Toast.makeText(ctx, "Recent stickers cleared", Toast.LENGTH_SHORT).show()
        },
        kind = QButtonKind.Ghost,
        enabled = recents.isNotEmpty(),
        size = QButtonSize.Md,
    )
}

/**
 * The indices passed to onMove are positions in the given packs list. onHidden receives the new
 * hidden flag for the pack id.
 */
@Composable
internal fun StickerPackList(
    packs: List<StickerPack>,
    hidden: Set<String>,
    onMove: (from: Int, to: Int) -> Unit,
    onHidden: (id: String, hidden: Boolean) -> Unit,
) {
    RowsCard {
        // With no packs, only this message is drawn, because the loop below has nothing to render.
        if (packs.isEmpty()) {
            Text(
                "No sticker packs in this build.",
                modifier = Modifier.padding(16.dp),
                color = Brand.dim,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        // A divider goes before every row except the first, so dividers only separate rows.
        packs.forEachIndexed { i, pack ->
            if (i > 0) RowDivider()
            // A pack counts as visible unless its id is in the hidden set; this flag drives the
            // fade, the text colour and the toggle.
            val visible = pack.id !in hidden
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 16.dp, top = 10.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Reorder buttons stacked vertically.
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Up is disabled on the first row and down on the last, so onMove only
                    // receives adjacent indices inside the list.
                    MoveButton("Move ${pack.name} up", up = true, enabled = i > 0) { onMove(i, i - 1) }
                    MoveButton("Move ${pack.name} down", up = false, enabled = i < packs.lastIndex) { onMove(i, i + 1) }
                }
                // Hidden packs are drawn at 0.4 alpha; the first sticker's emoji is passed along,
                // or null for a pack with no stickers.
                StickerAsset(pack.trayAsset, 36.dp, Modifier.qAlpha(if (visible) 1f else 0.4f),
                    pack.stickers.firstOrNull()?.emoji)
                Column(Modifier.weight(1f)) {
                    Text(
                        pack.name,
                        color = if (visible) Brand.text else Brand.dim,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text("${pack.stickers.size} stickers", color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp)
                }
                // The toggle shows visibility, so its new value is inverted: switching on passes
                // hidden = false.
                QToggle(visible, { onHidden(pack.id, !it) },
                    contentDescription = "Show ${pack.name}")
            }
        }
    }
}

@Composable
private fun MoveButton(label: String, up: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The clickable enabled flag blocks taps on disabled edge buttons, and the semantics label
    // names the action for accessibility.
    Box(
        Modifier
            .size(26.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Up = back-chevron rotated 90°; Down = rotated -90°.
        QIcon(
            QIcons.back,
            Modifier.rotate(if (up) 90f else -90f),
            14.dp,
            if (enabled) Brand.soft else Brand.dim.copy(alpha = 0.35f),
        )
    }
}

@Preview(
    name = "Sticker settings · dark",
    showBackground = true,
    backgroundColor = 0xFF0D0D0D,
    widthDp = 380,
    heightDp = 760,
)
@Composable
private fun StickerPackListPreview() {
    // The last pack is marked hidden so the preview shows the faded styling next to normal rows.
    QChatTheme(QAppearance()) {
        // Preview the list directly with built-in packs and one hidden pack.
        val packs = StickerPacks.all(LocalContext.current)
        StickerPackList(
            packs = packs,
            hidden = setOf(packs.last().id),
            onMove = { _, _ -> },
            onHidden = { _, _ -> },
        )
    }
}
