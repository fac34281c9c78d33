package im.qchat.app.ui.calls.group

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import im.qchat.app.call.AudioRoute
import im.qchat.app.call.CallTile
import im.qchat.app.call.GroupCallCore
import im.qchat.app.call.GroupCallUi
import im.qchat.app.call.GroupPhase
import im.qchat.app.call.RouteKind
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes

// Sample group call state for previews: `remotes` remote tiles followed by the local tile.
fun previewGroupCall(
    phase: GroupPhase = GroupPhase.InCall,
    remotes: Int = 3,
    video: Boolean = false,
): GroupCallUi {
    // Names wrap after 18 remotes, so larger counts repeat display names, but ids stay unique as
    // "p$i".
    val names = listOf("Alice","Bob","Chloé","Dmitri","Emeka","Fatima","Goran","Hana","Ivo","Jun","Kai","Lena","Mo","Nia","Oskar","Pia","Quinn","Rui")
    val tiles = buildList {
        // Per-remote pattern: video only on even indices when `video` is set, camera off when i %
        // 3 == 1, and only tile 0 speaks with rank 1. With 5 remotes, p0, p2 and p4 get video,
        // while p1 and p4 have the camera off.
        for (i in 0 until remotes) add(
            CallTile("p$i", names[i % names.size], null, null, "a$i",
                hasVideo = video && i % 2 == 0, cameraOn = i % 3 != 1,
                speaking = i == 0, rank = if (i == 0) 1L else 0L, order = i)
        )
        // The local tile is always appended last, so the list holds at least one tile even with
        // zero remotes.
        add(CallTile("local",  "You", null, null, "me", cameraOn = true, isLocal = true))
    }
    val core = GroupCallCore(phase, "00", "11", video)
    return GroupCallUi(
        core, "Climbing club", null, null, 0L, tiles, "p0", null, 25,
        routes = listOf(AudioRoute("1", RouteKind.Earpiece, ""), AudioRoute("2", RouteKind.Speaker, "")),
        currentRoute = AudioRoute("2", RouteKind.Speaker, ""),
    )
}

@Preview(widthDp = 380, heightDp = 820)
@Composable private fun GroupIncomingPreview() = QChatTheme(QAppearance()) { GroupIncomingScreen(previewGroupCall(GroupPhase.Incoming, 4), onAccept = {}, onDecline = {}) }

@Preview(widthDp = 380, heightDp = 820, name = "Incoming · Glacier")
@Composable private fun GroupIncomingGlacierPreview() = QChatTheme(QAppearance(QPalettes.glacier)) { GroupIncomingScreen(previewGroupCall(GroupPhase.Incoming, 5), onAccept = {}, onDecline = {}) }

@Preview(widthDp = 380, heightDp = 820)
@Composable private fun GroupInCallPreview() = QChatTheme(QAppearance()) { GroupInCallScreen(previewGroupCall(GroupPhase.InCall, 5, video = true), onAction = {}) }

@Preview(widthDp = 380, heightDp = 820, name = "In call · Glacier")
@Composable private fun GroupInCallGlacierPreview() = QChatTheme(QAppearance(QPalettes.glacier)) { GroupInCallScreen(previewGroupCall(GroupPhase.InCall, 7, video = false), onAction = {}) }

/**
 * Zero remotes leaves only the local tile.
 */
@Preview(widthDp = 380, heightDp = 820)
@Composable private fun GroupWaitingPreview() = QChatTheme(QAppearance()) { GroupInCallScreen(previewGroupCall(GroupPhase.InCall, 0), onAction = {}) }
