package im.qchat.app.ui.chats

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.theme.Brand

// Asks the user for microphone access, or points to the app's system settings once access was refused.
@Composable
private fun MicPermissionModal(mic: MicPermission) {
    val context = LocalContext.current
    QModal(
        visible = mic.asking,
        title = "Microphone",
        onDismiss = { mic.asking = false },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text(
                "Voice messages need the microphone. Q Chat only listens while you hold the mic button " +
                    "(or a locked recording is running), and the recording is encrypted on this phone " +
                    "before it's sent.",
                color = Brand.dim, fontSize = 13.sp, lineHeight = 19.sp,
            )
            if (mic.refused) {
                Text(
                    "Microphone access is off for Q Chat. Turn it on in Settings → Permissions.",
                    color = Brand.soft, fontSize = 12.sp, lineHeight = 17.sp,
                )
                // Clears asking first, so the modal is already hidden when the user comes back
                // from Settings.
                QButton("Open settings", onClick = {
                    mic.asking = false
                    runCatching {
                        // runCatching swallows any failure to start the settings screen, so the
                        // button then only closes the modal. NEW_TASK lets the launch work even
                        // when the context is not an Activity.
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }, size = QButtonSize.Md)
            } else {
                // The modal closes before launch() so it doesn't stay over the permission request.
                QButton("Continue", onClick = { mic.asking = false; mic.launch() },
                    leading = QIcons.mic, size = QButtonSize.Md)
            }
            // Only clears asking, leaving the permission state untouched.
            QButton("Not now", onClick = { mic.asking = false }, kind = QButtonKind.Ghost, size = QButtonSize.Md)
        }
    }
}
