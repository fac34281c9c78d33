package im.qchat.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes

// Previews of the media compose sample in the quantum and glacier themes.

@Preview(showBackground = true)
@Composable
private fun MediaComposeDarkPreview() = QChatTheme(QAppearance(QPalettes.quantum)) { MediaComposeSample(viewOnce = false) }

/**
 * Same sample and viewOnce flag as the dark preview, so any visible difference comes only from the
 * Glacier palette.
 */
@Preview(showBackground = true)
@Composable
private fun MediaComposeGlacierPreview() = QChatTheme(QAppearance(QPalettes.glacier)) { MediaComposeSample(viewOnce = false) }
