/*
 * Reports how much of the photo and video library the app may read and, when any access is held,
 * lists the newest images and videos. loadRecentMedia calls mediaAccess first, then queries the
 * external Files table for image and video rows, newest first by date added. Each row becomes a
 * PickedMedia with a content URI built from the type-specific collection.
 */
package im.qchat.app.ui.chats

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat

// Granted media access level
enum class MediaAccess { Full, Partial, None }

/** The photo/video library access this app holds: all of it, the user's selection, or none. */
internal fun mediaAccess(context: Context): MediaAccess {
    fun has(p: String) = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED
    return when {
        // On API 33 and above, either granular permission counts as Full, and this branch is
        // checked before Partial, so a device holding both reports Full.
        Build.VERSION.SDK_INT >= 33 && (has(Manifest.permission.READ_MEDIA_IMAGES) || has(Manifest.permission.READ_MEDIA_VIDEO)) -> MediaAccess.Full
        // The user-selected permission only exists from API 34; for example, an API 34 device
        // granting only it yields Partial.
        Build.VERSION.SDK_INT >= 34 && has(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) -> MediaAccess.Partial
        // Below API 33 only the legacy storage permission decides, and there is no Partial level.
        Build.VERSION.SDK_INT < 33 && has(Manifest.permission.READ_EXTERNAL_STORAGE) -> MediaAccess.Full
        else -> MediaAccess.None
    }
}

/** The newest photos and videos of the library (as far as access allows), newest first. */
internal fun loadRecentMedia(context: Context, limit: Int = 60): List<PickedMedia> {
    // Without any access the query is skipped entirely.
    if (mediaAccess(context) == MediaAccess.None) return emptyList()
    val uri = MediaStore.Files.getContentUri("external")
    val projection = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.Video.VideoColumns.DURATION,
    )
    val selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)"
    val args = arrayOf(
        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
    )
    val out = ArrayList<PickedMedia>()
    // A null cursor leaves the list empty; the loop stops at limit, so 500 matching rows with
    // limit 60 give 60 items, and use closes the cursor.
    context.contentResolver.query(uri, projection, selection, args, "${MediaStore.Files.FileColumns.DATE_ADDED} DESC")?.use { c ->
        while (c.moveToNext() && out.size < limit) {
            // Column indices follow the projection order: 0 id, 1 MIME type, 2 media type, 3
            // duration.
            val id = c.getLong(0)
            // A missing MIME type becomes an empty string.
            val mime = c.getString(1).orEmpty()
            val video = c.getInt(2) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            val base = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            // Duration is read only for videos; images get 0.
            out += PickedMedia(ContentUris.withAppendedId(base, id), mime, if (video) c.getLong(3) else 0L)
        }
    }
    return out
}
