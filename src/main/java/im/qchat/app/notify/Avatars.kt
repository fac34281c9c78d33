package im.qchat.app.notify

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.LruCache
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import im.qchat.app.R
import java.io.File

/**
 * Avatars for notifications and shortcuts.
 *
 *   - Official: the app launcher icon.
 *   - With a photo: the photo, cropped to a square.
 *   - No photo: the first letter of the name on a coloured ground.
 */
object Avatars {

    /** Side of the drawn avatars in pixels. */
    private const val SIZE = 192

    /** Drawn avatars, keyed by their source. */
    private val cache = object : LruCache<String, Bitmap>(24) {}

    private val COLORS = intArrayOf(
        0xFF0EA5E9.toInt(), 0xFF6366F1.toInt(), 0xFF14B8A6.toInt(),
        0xFFF59E0B.toInt(), 0xFFEC4899.toInt(), 0xFF8B5CF6.toInt(),
    )

    /** Round avatar of a person as an icon. */
    fun person(context: Context, name: String, path: String?, official: Boolean = false): IconCompat =
        IconCompat.createWithBitmap(circle(square(context, name, path, official)))

    /** Round avatar as a bitmap. */
    fun round(context: Context, name: String, path: String?, official: Boolean = false): Bitmap =
        circle(square(context, name, path, official))

    /** Shortcut icon: an adaptive bitmap with the avatar padded into its safe zone. */
    fun shortcut(context: Context, name: String, path: String?, official: Boolean = false): IconCompat =
        IconCompat.createWithAdaptiveBitmap(padded(square(context, name, path, official)))

    private fun square(context: Context, name: String, path: String?, official: Boolean): Bitmap {
        // The photo path is ignored for the official avatar, and a path whose file is missing
        // falls through to the letter avatar.
        val file = path?.let(::File)?.takeIf { !official && it.exists() }
        val key = when {
            official -> "official"
            // The modification time is part of the key, so a photo replaced at the same path is
            // drawn again instead of served from the cache.
            file != null -> "${file.path}@${file.lastModified()}"
            else -> "letter:${name.trim().take(1)}:${name.hashCode()}"
        }
        // The cached square is shared between calls; callers get it only through circle or padded,
        // which draw into new bitmaps and leave it unchanged.
        cache[key]?.let { return it }
        // A logo or photo that fails to decode yields the letter avatar, cached under the logo or
        // file key, so it stays until that file changes.
        val bitmap = when {
            official -> logo(context)
            file != null -> photo(file)
            else -> null
        } ?: letter(name)
        cache.put(key, bitmap)
        return bitmap
    }

    /**
     * Photo of the contact, decoded with [BitmapFactory.Options.inSampleSize] and center-cropped
     * to a square.
     */
    private fun photo(file: File): Bitmap? = runCatching {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        var sample = 1
        // Doubles the sample while both halved sides stay at least SIZE. For 1000x800: sample 4
        // decodes to 250x200, and 8 would give 125, below 192. If the bounds can't be read, the
        // sizes are negative and the sample stays 1.
        while (options.outWidth / (sample * 2) >= SIZE && options.outHeight / (sample * 2) >= SIZE) sample *= 2

        val original = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return@runCatching null
        // Centre crop on the shorter side: 250x200 gives side 200 and the source rect (25, 0, 225,
        // 200).
        val side = minOf(original.width, original.height)
        val square = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        Canvas(square).drawBitmap(
            original,
            Rect((original.width - side) / 2, (original.height - side) / 2, (original.width + side) / 2, (original.height + side) / 2),
            Rect(0, 0, SIZE, SIZE),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        square
    }.getOrNull()

    /** The app launcher icon drawn into a square bitmap. */
    private fun logo(context: Context): Bitmap? = runCatching {
        val drawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher) ?: return@runCatching null
        val square = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, SIZE, SIZE)
        drawable.draw(Canvas(square))
        square
    }.getOrNull()

    /** The initial of the name on a colour that stays the same for the name. */
    private fun letter(name: String): Bitmap {
        val square = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(square)
        // floorMod keeps the index in range for a negative hashCode.
        canvas.drawColor(COLORS[Math.floorMod(name.hashCode(), COLORS.size)])

        // A leading "@" is skipped, and a blank name shows "?".
        val initial = name.trim().removePrefix("@").take(1).uppercase().ifEmpty { "?" }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = SIZE * 0.45f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // The ascent is negative, so subtracting half of ascent plus descent puts the glyph's
        // middle on the centre line.
        canvas.drawText(initial, SIZE / 2f, SIZE / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return square
    }

    /** Clips the bitmap to a circle. */
    private fun circle(src: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawOval(RectF(0f, 0f, src.width.toFloat(), src.height.toFloat()), paint)
        // SRC_IN keeps the photo only where the oval was drawn; the corners stay transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(src, 0f, 0f, paint)
        return out
    }

    /** Pads to the adaptive icon size: the avatar fills the inner 72 of 108 units. */
    private fun padded(src: Bitmap): Bitmap {
        // 192 * 108 / 72 = 288, leaving a 48 px margin on each side.
        val side = (src.width * 108f / 72f).toInt()
        val out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(
            src,
            ((side - src.width) / 2).toFloat(),
            ((side - src.height) / 2).toFloat(),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        return out
    }
}
