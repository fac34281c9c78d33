/*
 * Decodes the photo at a path upright, passing 2048 to decodeUpright, and returns a Compose bitmap
 * or null.
 */
package im.qchat.app.ui.chats

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import im.qchat.app.ui.components.decodeUpright

internal fun decodeViewOncePhoto(path: String): ImageBitmap? =
    decodeUpright(path, 2048)?.asImageBitmap()
