package im.qchat.app.ui.calls.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.qchat.app.call.startSheetText
import im.qchat.app.ui.components.glass
import im.qchat.app.ui.theme.Brand

// Sample layout: two start sheets (free and pro) and a live participant list.
@Composable
private fun SheetsSample() {
    Column(
        Modifier.background(Brand.bg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Column(Modifier.glass(RoundedCornerShape(16.dp)).padding(20.dp)) {
            // The free one-to-one sheet here and the pro group sheet below show both tier and
            // group variants together.
            StartSheetBody(startSheetText(12, isGroup = false, tier = "free"), onStart = { })
        }
        Column(Modifier.glass(RoundedCornerShape(16.dp)).padding(20.dp)) {
            StartSheetBody(startSheetText(140, isGroup = true, tier = "pro"), onStart = { })
        }
        Column(Modifier.glass(RoundedCornerShape(16.dp)).padding(20.dp)) {
            val base = previewGroupCall(callerCount = 4)
            // Tile 2 is muted and tile 3 becomes the local user, so one list shows a muted row and
            // a "You" row. Every other tile keeps what the preview built.
            val scenario = base.copy(
                tiles = base.tiles.mapIndexed { i, t ->
                    when (i) {
                        2 -> t.copy(muted = true)
                        3 -> t.copy(name = "You", isYou = true)
                        else -> t
                    }
                },
            )
            // Pin is a no-op, so the list stays as given.
            ParticipantList(scenario, onPin = { })
        }
    }
}
