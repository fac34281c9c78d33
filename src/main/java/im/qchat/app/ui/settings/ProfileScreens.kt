package im.qchat.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QTextLink
import im.qchat.app.ui.components.Spinner
import im.qchat.app.ui.components.Title
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.QScreen
import im.qchat.app.ui.components.avatarInitials
import im.qchat.app.ui.components.rememberPhoto
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.core
import im.qchat.core.QException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

private const val MAX_NAME = 64

private const val MAX_PICK_BYTES = 40L * 1024 * 1024 // 40 MB

/** Code points, not UTF-16 units, so an emoji counts as one. */
private fun String.nameLength(): Int = codePointCount(0, length)

/**
 * Copies the picked [Uri] into the app cache so the core can read a plain path, under a
 * unique name per pick. A file over [MAX_PICK_BYTES] throws, so the pick fails rather than
 * filling disk; that, an unopenable stream and any other read or write failure give null.
 */
private fun copyToCache(context: Context, uri: Uri): File? =
    runCatching {
        // A fresh name per pick means a new copy never overwrites the staged file still being
        // previewed. The old one is deleted only after the new copy is complete.
        val out = File(context.cacheDir, "profile-pick-${System.nanoTime()}")
        val stream = context.contentResolver.openInputStream(uri) ?: error("unreadable")
        try { stream.use { input -> FileOutputStream(out).use { output ->
            var total = 0L
            // The limit is checked per 64 KiB chunk read.
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // The check runs before each write, so the cache file never holds more than
                // MAX_PICK_BYTES. A 40 MB + 1 byte source fails on the chunk that crosses the
                // limit.
                if (total > MAX_PICK_BYTES) error("too large") // caught below -> null
                output.write(buffer, 0, read)
            }
        } } } catch (e: Throwable) { out.delete(); throw e }
        out
    }.getOrNull()

/**
 * The own-profile editor. Shows the current photo, lets the user pick a new one or remove
 * it, and edits the display name, with the username as fallback. A staged photo is
 * previewed from a local file path; "Save" hands the name and the pick (or a removal) to
 * the core in one setProfile call.
 */
@Composable
fun EditProfileScreen(onBack: () -> Unit) = QScreen {
  val core = core()
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Read once while this screen stays composed. A failure gives null, which seeds an empty name
  // and no current photo.
  val initial = remember { runCatching { core.client.myProfile() }.getOrNull() }
  val myUsername = remember { runCatching { core.client.username() }.getOrNull() }

  // Seeded from the stored display name.
  var name by remember { mutableStateOf(initial?.name ?: "") }
  // The staged picked photo: a copy in the app cache, shown by file path until it is saved.
  // Deleted on save, on replace, and when the screen leaves, so a quit mid-pick doesn't
  // leave an orphan in the cache dir.
  var picked by remember { mutableStateOf<File?>(null) }
  var removed by remember { mutableStateOf(false) } // removal of the current photo requested
  var busy by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }

  // Discard a staged pick on exit (backed out, or saved and popped): saving already deleted
  // the file and nulled this, so this only fires for an abandoned pick.
  androidx.compose.runtime.DisposableEffect(Unit) { onDispose { picked?.delete() } }

  val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
    if (uri == null) return@rememberLauncherForActivityResult
    scope.launch {
      // Copy off the main thread; a failed copy shows an error instead of a preview.
      val copy = withContext(Dispatchers.IO) { copyToCache(context, uri) }
      if (copy == null) {
        error = "That file isn't a photo Q Chat can read."
      } else {
        // This runs only after a successful copy, so a failed pick leaves the earlier staged photo
        // in place.
        picked?.delete()
        picked = copy
        // A new pick cancels a pending removal. The pick and removal states never both hold at
        // once.
        removed = false
      }
    }
  }

  // The photo shown in the preview: a staged pick, else the current photo unless removed.
  val previewPath = picked?.path ?: if (removed) null else initial?.avatarPath
  val hasPhoto = previewPath != null
  // Changed when the photo is picked or removed, or the trimmed name differs from the stored one.
  val changed = if (picked != null || (removed && initial?.avatarPath != null)) true
                else name.trim() != (initial?.name ?: "")

  Row(verticalAlignment = Alignment.CenterVertically) {
    // Back is ignored while saving, so the save coroutine finishes before the screen is popped.
    QTextLink("\u2039 Back", onClick = { if (!busy) onBack() })
  }
  Spacer(Modifier.height(8.dp))
  // weight(1f) lets this column take the remaining height and scroll, keeping Save below it on
  // screen.
  Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Title("Edit profile", "Your name and photo are end-to-end encrypted. Only people you chat with can see them.")
    Spacer(Modifier.height(24.dp))

    // Photo preview: the staged/current photo, else the soft initials fallback.
    val square = RoundedCornerShape(24.dp)
    val bitmap = rememberPhoto(previewPath, 1024)
    Box(
      modifier = Modifier.fillMaxWidth(0.62f).aspectRatio(1f).align(Alignment.CenterHorizontally).qGlow(square).clip(square).background(Brand.surface).border(1.dp, Brand.accent.copy(alpha = 0.5f), square),
      contentAlignment = Alignment.Center,
    ) {
      when {
        bitmap != null -> Image(bitmap = bitmap, contentDescription = "Profile photo preview", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // A photo path with no bitmap yet shows the spinner, not the initials. This avoids a flash
        // of the wrong fallback.
        previewPath != null -> Spinner() // a staged/current photo still decoding: quiet spinner, not the initial
        else -> {
          // The live name while editing: the field when non-blank, else the username.
          val profileName = name.trim().ifEmpty { myUsername ?: "?" }
          Text(avatarInitials(profileName), color = Brand.soft, fontSize = 56.sp, fontWeight = FontWeight.Light, lineHeight = 56.sp)
        }
      }
    }
    Spacer(Modifier.height(16.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      QButton(
        text = if (hasPhoto) "Change photo" else "Choose photo",
        onClick = { pickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        modifier = Modifier.weight(1f),
        kind = QButtonKind.Ghost,
        enabled = !busy,
        size = QButtonSize.Md,
        icon = QIcons.camera,
      )
      if (hasPhoto) {
        // Drops the staged pick (deleting its cache file) and marks the current photo for
        // removal.
        QButton(
          text = "Remove photo",
          onClick = { picked?.delete(); picked = null; removed = true },
          modifier = Modifier.weight(1f),
          kind = QButtonKind.Danger,
          enabled = !busy,
          size = QButtonSize.Md,
        )
      }
    }
    Spacer(Modifier.height(24.dp))

    // Display name; placeholder is the username so the user sees the fallback.
    QInput(
      value = name,
      onValueChange = { if (it.nameLength() <= MAX_NAME) { name = it; error = null } },
      label = "Display name (optional)",
      placeholder = myUsername?.let { "@$it" } ?: "Your name",
      enabled = !busy,
      imeAction = ImeAction.Done,
    )
    Spacer(Modifier.height(6.dp))
    Text("Shown to your contacts instead of your username. ${name.nameLength()}/$MAX_NAME", color = Brand.dim, fontSize = 12.sp, lineHeight = 16.sp)
    Spacer(Modifier.height(16.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
      QIcon(QIcons.lock, size = 12.dp, tint = Brand.dim)
      Text("Message requests you haven't answered don't get your profile.", color = Brand.dim, fontSize = 12.sp, lineHeight = 16.sp)
    }
    if (error != null) {
      Spacer(Modifier.height(12.dp))
      Text(error!!, color = Brand.danger, fontSize = 13.sp, lineHeight = 19.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    }
  }
  Spacer(Modifier.height(12.dp))
  QButton(
    text = "Save",
    onClick = {
      if (!busy) {
        // Setting busy first ignores a second tap while the save is in flight. It also disables
        // Back and the photo buttons.
        busy = true
        error = null
        scope.launch {
          // A photo rejection gets its own line; any other `Invalid` points at the name's
          // 64-char limit. The staged file is deleted only on a successful save, so a
          // rejected photo stays staged for retry or Remove.
          try {
            // `true` requests removal with no new photo.
            core.client.setProfile(name.trim().ifEmpty { null }, picked?.path, removed && picked == null)
            // This is reached only after setProfile returns, so the file stays on disk for the
            // core to read during the call.
            picked?.delete()
            picked = null
            // picked is already null here, so the dispose handler deletes nothing on this path.
            onBack()
          } catch (e: Throwable) {
            // Only QException.Invalid is mapped here. Everything else uses friendlyError.
            error = if (e is QException.Invalid) {
              if (e.reason.contains("image")) "That file isn't a photo Q Chat can read." else "Check your display name (up to 64 characters)."
            } else friendlyError(e)
          } finally { busy = false }
        }
      }
    },
    enabled = changed,
    loading = busy,
  )
}
