/*
 * Drives a backup restore on screen and copies picked files into app storage. copyIntoApp copies a
 * document the user picked into the cache and returns the copy's path, or null on any failure.
 * RestoreFlow first shows two start buttons, Q Chat storage or a file, unless autoStart skips
 * them. After that it renders one block per RestoreStep from its RestoreViewModel's step flow.
 * Each button launches the matching view-model call in the screen's scope, and the next step
 * arrives through the flow. WordsEntry collects the code or the recovery words and allows Continue
 * only at exactly 24 words.
 */
package im.qchat.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.QScreen
import im.qchat.app.ui.components.QTextLink
import im.qchat.app.ui.components.Spinner
import im.qchat.app.ui.components.Title
import im.qchat.app.ui.core
import im.qchat.app.ui.theme.Brand
import java.io.File
import kotlinx.coroutines.launch

/** Copies a picked document into the app's cache, → its path (or null when it can't be read). */
internal fun copyIntoApp(context: Context, uri: Uri): String? = runCatching {
    // nanoTime gives each pick a separate file name, so a later pick does not overwrite an earlier
    // copy.
    val out = File(context.cacheDir, "picked-${System.nanoTime()}")
    // A null stream fails the `!!`. Any failure deletes the partial copy and rethrows, and
    // runCatching then turns the error into null.
    try { context.contentResolver.openInputStream(uri)!!.use { input -> out.outputStream().use { input.copyTo(it) } } } catch (e: Throwable) { out.delete(); throw e }
    out.path
}.getOrNull()

/**
 * Restore from a backup: in Q Chat storage or a backup file, unlocked with the stored key, a backup
 * code or the recovery words. [autoStart] looks in Q Chat storage at once (onboarding); otherwise
 * the person picks where to look. While setting up a phone ([requireProvisioning]) the flow can be
 * skipped and ends in [onDone]; from Settings it ends in [onRestored], and [onBack] leaves it.
 */
@Composable
fun RestoreFlow(
    requireProvisioning: Boolean = true,
    autoStart: Boolean = false,
    onBack: () -> Unit = {},
    onRestored: () -> Unit = {},
    onDone: () -> Unit = {},
) {
    val context = LocalContext.current
    val core = core()
    // Built once per entry into composition, with BackupText::error supplying the failure text.
    val vm = remember { RestoreViewModel(core.backups, BackupText::error) }
    val step by vm.step.collectAsState()
    val scope = rememberCoroutineScope()
    // Starts true only for autoStart. Once true, the start buttons give way to the step view.
    var started by remember { mutableStateOf(autoStart) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // Set only when a file actually came back. A cancelled picker leaves the start buttons
            // in place.
            started = true
            scope.launch { pickAndUse(vm, context, uri) }
        }
    }
    LaunchedEffect(Unit) { if (autoStart) vm.lookOnServer() }
    // While provisioning, both Back and the bottom link finish the flow through onDone. From
    // Settings they call onBack.
    val leave = if (requireProvisioning) onDone else onBack
    BackHandler(onBack = leave)
    QScreen {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Title("Restore", BackupText.INTRO)
            // The delegated step is copied into a local so that the `is` checks below can
            // smart-cast it.
            val s = step
            // Branches are tried in order, so the step is ignored until `started` is true.
            when {
                !started -> {
                    QButton("Look in Q Chat storage", { started = true; scope.launch { vm.lookOnServer() } })
                    QButton("Open a backup file", { picker.launch(arrayOf("*/*")) }, kind = QButtonKind.Ghost)
                }
                s is RestoreStep.Looking -> Spinner(24.dp)
                // The code and the words share one entry form. Each submits to its own view-model
                // call, together with the step's source.
                s is RestoreStep.NeedCode -> WordsEntry(BackupText.CODE_ASK, s.error) { w -> scope.launch { vm.submitCode(s.source, w) } }
                s is RestoreStep.NeedWords -> WordsEntry("Enter your 24 recovery words to open the backup.", s.error) { w -> scope.launch { vm.submitWords(s.source, w) } }
                s is RestoreStep.Found -> {
                    Text(BackupText.backupFrom(s.summary), color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
                    QButton("Restore", { scope.launch { vm.restore(s.source) } })
                }
                s is RestoreStep.ConfirmReplace -> {
                    Text(BackupText.REPLACE_CONFIRM, color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
                    // The same restore call, now with replace = true, after the user has agreed to
                    // overwrite.
                    QButton("Replace", { scope.launch { vm.restore(s.source, replace = true) } }, kind = QButtonKind.Danger)
                }
                s is RestoreStep.Restoring -> {
                    Text(BackupText.restoreProgress(s.stage, s.percent), color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
                    ProgressLine(s.percent)
                    QTextLink("Cancel", { vm.cancel() })
                }
                s is RestoreStep.Done -> {
                    Text(BackupText.restored(s.summary), color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
                    // The damaged-parts note appears only when BackupText.damaged returns text for
                    // the count.
                    BackupText.damaged(s.summary.damagedParts)?.let { Text(it, color = Brand.dim, fontSize = 12.sp, lineHeight = 17.sp) }
                    if (s.summary.mediaPending > 0) Text(BackupText.MEDIA_LATER, color = Brand.dim, fontSize = 12.sp, lineHeight = 17.sp)
                    // Both callbacks run, and each defaults to a no-op, so a caller sets only the
                    // one it needs.
                    QButton("Done", { onRestored(); onDone() })
                }
                s is RestoreStep.Failed -> {
                    Err(s.message)
                    // Retry is offered only when the failure kept its source. Without one, only
                    // the message shows.
                    s.source?.let { src -> QButton("Try again", { scope.launch { restoreFromSource(src, vm) } }) }
                }
                s is RestoreStep.NotFound -> {
                    Err(s.message)
                    QButton("Open a backup file", { picker.launch(arrayOf("*/*")) }, kind = QButtonKind.Ghost)
                }
            }
        }
        QTextLink(if (requireProvisioning) "Skip for now" else "Back", leave)
    }
}

/** The 24-word entry of a restore step. */
@Composable
private fun WordsEntry(text: String, error: String?, onSubmit: (String) -> Unit) {
    var words by remember { mutableStateOf("") }
    Text(text, color = Brand.dim, fontSize = 13.sp, lineHeight = 20.sp)
    QInput(value = words, onValueChange = { words = it }, placeholder = "24 words", error = error, singleLine = false, minLines = 4, keyboardType = KeyboardType.Ascii)
    // Continue is enabled only at exactly 24 words, as BackupText.wordCount counts them.
    QButton("Continue", { onSubmit(words) }, enabled = BackupText.wordCount(words) == 24)
}
