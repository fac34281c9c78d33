package im.qchat.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import im.qchat.app.QChatApp
import im.qchat.app.data.Core

/** The app's [Core], from the composition's context. */
@Composable
fun core(): Core = (LocalContext.current.applicationContext as QChatApp).core
