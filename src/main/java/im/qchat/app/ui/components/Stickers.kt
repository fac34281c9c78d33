package im.qchat.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** One sticker of a bundled pack; its image is `assets/stickers/<packId>/<file>`. */
data class StickerDef(
    val packId: String,
    val id: String,
    val file: String,
    val emoji: String,
    val keywords: List<String>,
) {
    /** Stable id across packs: `packId/id`. */
    val key: String get() = "$packId/$id"
    val asset: String get() = "stickers/$packId/$file"
}

/** A bundled sticker pack; [tray] is the tab icon file inside the pack folder. */
data class StickerPack(
    val id: String,
    val name: String,
    val tray: String,
    val stickers: List<StickerDef>,
) {
    val trayAsset: String get() = "stickers/$id/$tray"
}

/** Decoded sticker images, cached by asset and pixel size. */
object StickerBitmaps {
    private val cache = LruCache<String, ImageBitmap>(96)

    /** The cached image, without decoding. */
    fun peek(context: Context, asset: String, sizePx: Int): ImageBitmap? = cache.get("$asset@$sizePx")

    /** Decodes the asset at about [sizePx] (call off the main thread); null when missing or bad. */
    fun load(context: Context, asset: String, sizePx: Int): ImageBitmap? {
        peek(context, asset, sizePx)?.let { return it }
        val bmp = runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.assets.open(asset).use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            while (sizePx > 0 && maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= sizePx) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            context.assets.open(asset).use { BitmapFactory.decodeStream(it, null, opts) }
        }.getOrNull() ?: return null
        val scaled = if (sizePx > 0 && maxOf(bmp.width, bmp.height) > sizePx) {
            val f = sizePx / maxOf(bmp.width, bmp.height).toFloat()
            Bitmap.createScaledBitmap(bmp, (bmp.width * f).toInt().coerceAtLeast(1), (bmp.height * f).toInt().coerceAtLeast(1), true)
        } else bmp
        return scaled.asImageBitmap().also { cache.put("$asset@$sizePx", it) }
    }
}

/** The composer's sticker-button glyphs. */
object StickerIcons {
    val smiley: QIconDef = icon(
        "smiley",
        p(circle(12f, 12f, 8.5f)),
        p("M8.5 14 A4 4 0 0 0 15.5 14 M9.5 9.5 V10 M14.5 9.5 V10"),
    )
    val keyboard: QIconDef = icon(
        "keyboard",
        p(rect(3f, 6f, 18f, 12f, 2f)),
        p("M7 10 H7.1 M10.3 10 H10.4 M13.6 10 H13.7 M17 10 H17.1 M8 14.5 H16"),
    )
}
