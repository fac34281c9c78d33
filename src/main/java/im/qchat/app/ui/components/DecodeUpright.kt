package im.qchat.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min

/**
 * Decodes the image file at [path] upright (its EXIF orientation applied), subsampled so the long
 * side is about [maxPx]. [hq] scales the result down to exactly [maxPx]; [square] crops the
 * centre square (avatars); [allowTiledMpf] retries a file the plain decoder refuses (e.g. a
 * multi-picture JPEG) through the tiled region decoder. Null when nothing can be decoded.
 */
fun decodeUpright(
    path: String,
    maxPx: Int = 1024,
    hq: Boolean = false,
    square: Boolean = false,
    allowTiledMpf: Boolean = false,
): Bitmap? = runCatching<Bitmap?> {
    if (!File(path).isFile) return@runCatching null
    val opts = sampled(maxPx) { o -> BitmapFactory.decodeFile(path, o) }
    val raw = BitmapFactory.decodeFile(path, opts)
        ?: if (allowTiledMpf) regionDecode(path, opts) else null
    raw?.let { finish(it, ExifInterface(path).rotationMatrix(), maxPx, hq, square) }
}.getOrNull()

/** Decodes in-memory image bytes (e.g. a thumbnail) upright; null for empty or bad bytes. */
fun decodeUpright(bytes: ByteArray, maxPx: Int = 1024): Bitmap? = runCatching<Bitmap?> {
    if (bytes.isEmpty()) return@runCatching null
    val opts = sampled(maxPx) { o -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o) }
    val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return@runCatching null
    finish(raw, ExifInterface(bytes.inputStream()).rotationMatrix(), maxPx, false, false)
}.getOrNull()

/** Decodes the image at content [uri] upright, at about [maxPx]. */
fun decodeUpright(context: Context, uri: Uri, maxPx: Int, hq: Boolean = false): Bitmap? = runCatching<Bitmap?> {
    val cr = context.contentResolver
    fun <T> read(block: (InputStream) -> T): T? = cr.openInputStream(uri)?.use(block)
    val opts = sampled(maxPx) { o -> read { BitmapFactory.decodeStream(it, null, o) } }
    val raw = read { BitmapFactory.decodeStream(it, null, opts) } ?: return@runCatching null
    val m = read { ExifInterface(it).rotationMatrix() }
    finish(raw, m, maxPx, hq, false)
}.getOrNull()

/** Reads the bounds with [bounds], then picks the power-of-two sample that keeps the long side >= [maxPx]. */
private inline fun sampled(maxPx: Int, bounds: (BitmapFactory.Options) -> Unit): BitmapFactory.Options {
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    bounds(o)
    var sample = 1
    val long = max(o.outWidth, o.outHeight)
    while (maxPx > 0 && long / (sample * 2) >= maxPx) sample *= 2
    return BitmapFactory.Options().apply { inSampleSize = sample }
}

private fun regionDecode(path: String, opts: BitmapFactory.Options): Bitmap? {
    @Suppress("DEPRECATION")
    val d = BitmapRegionDecoder.newInstance(path, false) ?: return null
    return try { d.decodeRegion(Rect(0, 0, d.width, d.height), opts) } finally { d.recycle() }
}

/** The transform for the EXIF orientation tag, or null when the image is already upright. */
private fun ExifInterface.rotationMatrix(): Matrix? {
    val m = Matrix()
    when (getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> { m.postRotate(90f); m.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSVERSE -> { m.postRotate(270f); m.postScale(-1f, 1f) }
        else -> return null
    }
    return m
}

private fun finish(src: Bitmap, rotate: Matrix?, maxPx: Int, hq: Boolean, square: Boolean): Bitmap {
    var b = src
    if (square && b.width != b.height) {
        val s = min(b.width, b.height)
        b = Bitmap.createBitmap(b, (b.width - s) / 2, (b.height - s) / 2, s, s)
    }
    val m = rotate ?: Matrix()
    val long = max(b.width, b.height)
    if (hq && maxPx in 1 until long) m.postScale(maxPx / long.toFloat(), maxPx / long.toFloat())
    return if (m.isIdentity) b else Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
}
