/*
 * Builds the app-wide Appearance settings screen and the shared pieces it uses: a labelled slider,
 * a round colour swatch, photo wallpaper import and launcher icon switching. The screen reads each
 * preference from AppPrefs.of(context).appearance as Compose state, so calling a setter on a pick
 * recomposes the screen with the new value. Every wallpaper call here passes null as the peer,
 * meaning the app-wide wallpaper. Choosing a photo goes from the system picker through
 * pickWallpaperImport, with busy and error kept in WallpaperPhotoButton. setAppIcon both stores
 * the icon choice and switches the matching activity alias on through PackageManager.
 */
package im.qchat.app.ui.settings

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.GlassCard
import im.qchat.app.ui.components.PillOption
import im.qchat.app.ui.components.PillSelect
import im.qchat.app.ui.components.PillSize
import im.qchat.app.ui.components.QBackground
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QTextLink
import im.qchat.app.ui.components.SectionLabel
import im.qchat.app.ui.components.decodeUpright
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.BubbleStyle
import im.qchat.app.ui.theme.QAppIcon
import im.qchat.app.ui.theme.QFont
import im.qchat.app.ui.theme.QPalettes
import im.qchat.app.ui.theme.Wallpaper
import kotlinx.coroutines.launch

/** Font weight choices; the values are the weight keys of the text settings. */
internal val WEIGHT_OPTIONS = listOf(
    PillOption("light", "Light"), PillOption("regular", "Regular"),
    PillOption("medium", "Medium"), PillOption("bold", "Bold"),
)

/** Bubble renderings; the values are [BubbleStyle.kind]. */
internal val BUBBLE_OPTIONS = listOf(
    PillOption(BubbleStyle.GLASS, "Glass"), PillOption(BubbleStyle.SOLID, "Solid"),
    PillOption(BubbleStyle.OUTLINE, "Outline"),
)

/**
 * Settings → Appearance: theme, chat bubbles, text, chat wallpaper and app icon. Every choice is
 * stored at once in [AppearancePrefs], which the app theme follows.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppearanceScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = AppPrefs.of(context).appearance
    val themeId by prefs.themeId.collectAsState()
    val accent by prefs.accentOverride.collectAsState()
    // Kept as State objects rather than delegated values because they are passed as they are to
    // the row helpers further down.
    val bubbles = prefs.bubbleStyle.collectAsState()
    val font by prefs.fontFamily.collectAsState()
    val scale = prefs.textScale.collectAsState()
    val weight = prefs.fontWeight.collectAsState()
    val chatOnly = prefs.scaleChatOnly.collectAsState()
    val wallpaper by prefs.wallpaper.collectAsState()
    val icon by prefs.appIcon.collectAsState()
    BackHandler(onBack = onBack)
    QBackground {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            QTextLink("\u2039 Back", onBack)
            SettingsTitle("Appearance")
            SectionLabel("Theme", Modifier.padding(top = 12.dp))
            GlassCard(Modifier.fillMaxWidth()) {
                PillSelect(
                    QPalettes.all.map { PillOption(it.id, it.id.replaceFirstChar { c -> c.uppercase() }) },
                    themeId, prefs::setTheme, size = PillSize.Sm,
                )
                // The theme's own accent first, then each palette's.
                val setAccent = remember(prefs) { AccentSetter(prefs) }
                FlowRow(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The current theme's own accent; it is selected while no override is stored,
                    // and choosing it clears the override.
                    Swatch(QPalettes.of(themeId).accent, accent == null, "Theme accent") { setAccent(null) }
                    // A palette swatch is selected when the stored override equals that palette's
                    // accent as an ARGB int, so palettes sharing an accent colour light up
                    // together.
                    QPalettes.all.forEach { p -> Swatch(p.accent, accent == p.accent.toArgb(), "${p.id} accent") { setAccent(p.accent.toArgb()) } }
                }
            }
            SectionLabel("Chat bubbles", Modifier.padding(top = 12.dp))
            // AppearanceRowsContent returns a content lambda, which is called here with the card's
            // own receiver.
            RowsCard { AppearanceRowsContent(prefs, bubbles).invoke(this) }
            SectionLabel("Text", Modifier.padding(top = 12.dp))
            RowsCard {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    Text("Font", color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
                    Spacer(Modifier.height(12.dp))
                    PillSelect(QFont.entries.map { PillOption(it.id, it.label) }, font, prefs::setFontFamily, size = PillSize.Sm)
                }
                RowDivider()
                AppearanceScreenColumnContent(prefs, scale, weight, chatOnly)
            }
            SectionLabel("Chat wallpaper", Modifier.padding(top = 12.dp))
            GlassCard(Modifier.fillMaxWidth()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Shown in the brand background colour and selected while the wallpaper kind
                    // is "theme"; choosing it keeps the other wallpaper fields through copy and
                    // empties value.
                    Swatch(Brand.bg, wallpaper.kind == "theme", "Theme wallpaper") {
                        prefs.setWallpaper(context, null, wallpaper.copy(kind = "theme", value = ""))
                    }
                    // Whatever wallpaper the colour row yields is stored with kind "solid".
                    WallpaperSwatchRow(wallpaper) { prefs.setWallpaper(context, null, it.copy(kind = "solid")) }
                }
                // The wallpaper handed back after a photo import is stored as it is.
                WallpaperPhotoButton(wallpaper, null) { prefs.setWallpaper(context, null, it) }
            }
            SectionLabel("App icon", Modifier.padding(top = 12.dp))
            GlassCard(Modifier.fillMaxWidth()) {
                PillSelect(
                    QAppIcon.entries.map { PillOption(it.id, it.label) }, icon,
                    { setAppIcon(context, QAppIcon.of(it)) }, size = PillSize.Sm,
                )
            }
            QButton("Reset appearance", { prefs.resetAll(context) }, kind = QButtonKind.Ghost)
        }
    }
}

/** A settings slider with its label and current value above it, and optional end marks. */
@Composable
internal fun LabeledSlider(
    label: String,
    value: String,
    sliderValue: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onSlider: (Float) -> Unit,
) {
    // value is only the text shown; sliderValue is the real position. steps counts the stops
    // between the ends, as in the Material Slider: a range of 0.8..1.4 with steps 5 stops every
    // 0.1, and 0 slides freely.
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.weight(1f))
            Text(value, color = Brand.dim, fontSize = 12.sp, lineHeight = 16.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            leading?.invoke()
            Slider(
                value = sliderValue, onValueChange = onSlider, valueRange = valueRange, steps = steps,
                modifier = Modifier.weight(1f).semantics { contentDescription = label },
                colors = SliderDefaults.colors(thumbColor = Brand.accent, activeTrackColor = Brand.accent, inactiveTrackColor = Brand.line),
            )
            trailing?.invoke()
        }
    }
}

/** A round colour choice; the selected one is ringed in the accent colour. */
@Composable
internal fun Swatch(color: Color, selected: Boolean, label: String, onClick: () -> Unit) {
    // A 36 dp circle with a 2 dp ring; the 4 dp padding leaves a 28 dp colour dot inside it. The
    // radio role and selected state let accessibility services read it as one of a set of choices.
    Box(
        Modifier.size(36.dp).border(2.dp, if (selected) Brand.accent else Brand.line, CircleShape)
            .padding(4.dp).background(color, CircleShape)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics { contentDescription = label; this.selected = selected },
    )
}

/**
 * Saves the picked photo as the wallpaper JPEG of [peerHex] (scaled down to at most 2048 px).
 * False when the photo can't be read or written.
 */
internal fun importWallpaper(context: Context, source: Uri, peerHex: String?): Boolean = runCatching {
    // The picked Uri is first copied into a file inside the app; a failed copy returns false.
    val tmp = copyIntoApp(context, source) ?: return false
    // The temporary copy is deleted whether decoding returns or throws; decodeUpright gets a 2048
    // px bound, and a null bitmap returns false.
    val bmp = try { decodeUpright(tmp, 2048) } finally { java.io.File(tmp).delete() } ?: return false
    // A null peerHex gives the app-wide wallpaper file.
    val out = AppearancePrefs.wallpaperFile(context, peerHex)
    out.parentFile?.mkdirs()
    // Quality 90. The Boolean from compress is the function's result, and runCatching turns any
    // exception in the block into false.
    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
}.getOrDefault(false)

/** "Choose photo": the picked photo becomes wallpaper [w]'s photo, for [peerHex] (the app-wide one when null). */
@Composable
internal fun WallpaperPhotoButton(w: Wallpaper, peerHex: String?, onChange: (Wallpaper) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A cancelled picker hands back a null Uri, and nothing happens.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            // Set before launching; pickWallpaperImport gets setters for error and busy so it can
            // report the outcome and stop the loading state.
            busy = true
            scope.launch { pickWallpaperImport(w, context, uri, peerHex, onChange, { error = it }, { busy = it }) }
        }
    }
    QButton(
        "Choose photo", { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        kind = QButtonKind.Ghost, size = QButtonSize.Md, loading = busy, modifier = Modifier.padding(top = 12.dp),
    )
    error?.let { Text(it, color = Brand.danger, fontSize = 12.sp, lineHeight = 16.sp) }
}

/**
 * Applies a launcher icon: stores the choice and enables its activity alias (the others off).
 */
fun setAppIcon(context: Context, icon: QAppIcon) {
    // The choice is stored before any component state changes.
    AppPrefs.of(context).appearance.setAppIcon(icon.id)
    val pm = context.packageManager
    // Walks every icon: each alias component is named packageName + alias, the chosen one is
    // enabled and all others disabled. DONT_KILL_APP asks the system not to stop the app process
    // for the change.
    QAppIcon.entries.forEach {
        pm.setComponentEnabledSetting(
            ComponentName(context.packageName, context.packageName + it.alias),
            if (it == icon) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }
}
