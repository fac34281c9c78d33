package im.qchat.app.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import im.qchat.app.ui.theme.Brand
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapNotNull

/** A QR code of [text] as a [size]² black-on-white image. */
fun qrImage(text: String, size: Int = 512): ImageBitmap = encodeQr(text, size, null)

/** A QR code carrying raw [bytes] (byte mode, ISO-8859-1 so every byte survives). */
fun qrImage(bytes: ByteArray, size: Int = 512): ImageBitmap =
    encodeQr(String(bytes, Charsets.ISO_8859_1), size, "ISO-8859-1")

private fun encodeQr(text: String, size: Int, charset: String?): ImageBitmap {
    val hints = mutableMapOf<EncodeHintType, Any>(EncodeHintType.MARGIN to 1)
    if (charset != null) hints[EncodeHintType.CHARACTER_SET] = charset
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    val px = IntArray(m.width * m.height) { i ->
        if (m.get(i % m.width, i / m.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/** The QR code of raw [bytes], filling [modifier]; drawn crisp (no smoothing). */
@Composable
fun QrCode(bytes: ByteArray, modifier: Modifier = Modifier) {
    val bitmap = remember(bytes.contentHashCode()) { qrImage(bytes) }
    Image(bitmap, "QR code", modifier, contentScale = ContentScale.Fit, filterQuality = FilterQuality.None)
}

/**
 * Reads a QR code from one camera frame: the decoded text and the raw bytes it carries (the byte
 * segments of a byte-mode code, else the text as ISO-8859-1). Null when the frame holds none.
 */
fun decodeQr(frame: Bitmap): Pair<String, ByteArray>? {
    val px = IntArray(frame.width * frame.height)
    frame.getPixels(px, 0, frame.width, 0, 0, frame.width, frame.height)
    val source = RGBLuminanceSource(frame.width, frame.height, px)
    val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.CHARACTER_SET to "ISO-8859-1")
    val result = runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints) }
        .getOrNull() ?: return null
    @Suppress("UNCHECKED_CAST")
    val segments = result.resultMetadata?.get(ResultMetadataType.BYTE_SEGMENTS) as? List<ByteArray>
    val bytes = segments?.reduce { a, b -> a + b } ?: result.text.toByteArray(Charsets.ISO_8859_1)
    return result.text to bytes
}

/**
 * Camera frames for the scanner. Stand-in: this build has no camera pipeline, so no frames
 * arrive and the viewfinder stays empty.
 */
private fun cameraFrames(): Flow<Bitmap> = emptyFlow()

/**
 * The QR scanner: a viewfinder inside the accent [QrFrame]. Each camera frame is decoded; the
 * first code read goes to [onResult] as (text, raw bytes), then scanning stops.
 */
@Composable
fun QrScanner(
    onResult: (String, ByteArray) -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String? = "QR scanner",
) {
    val deliver = rememberUpdatedState(onResult)
    LaunchedEffect(Unit) {
        cameraFrames().mapNotNull { decodeQr(it) }.firstOrNull()?.let { (text, bytes) ->
            deliver.value(text, bytes)
        }
    }
    QrFrame(modifier.semantics { if (contentDescription != null) this.contentDescription = contentDescription }) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            Text("Point the camera at a QR code", color = Brand.dim, fontSize = 12.sp)
        }
    }
}
