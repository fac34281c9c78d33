/*
 * Builds the content lambda for a Box that draws our safety number's QR payload as an image, or
 * shows the load error text while there is no payload, or draws nothing when neither exists. Both
 * values are read from MutableState, so the content recomposes when a load fills them in.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.qrImage
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.hex
import im.qchat.core.SafetyNumber

/**
 * Content of the QR frame: our safety number as a QR code, or the load error if there is one.
 */
internal fun safetyQrContent(
    safety: MutableState<SafetyNumber?>,
    loadError: MutableState<String?>,
): @Composable BoxScope.() -> Unit = {
    val code = safety.value?.qr
    if (code != null) {
        // The bitmap is cached under the payload's hex string because a ByteArray key would
        // compare by reference; it is rebuilt only when the bytes change.
        val bitmap = remember(code.hex()) { qrImage(bytes = code) }
        // A 190 dp tile with 7 dp padding on each side leaves 176 dp for the code, framed in the
        // brand text colour.
        Box(
            Modifier
                .size(190.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Brand.text)
                .padding(7.dp),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = bitmap,
                contentDescription = "Your verification code",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.None,   // modules are hard-edged
            )
        }
    } else if (loadError.value != null) {
        // The assertion relies on the null check just above.
        Text(loadError.value!!, color = Brand.dim, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
