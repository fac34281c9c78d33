/*
 * Builds the backups settings screen as one scrolling column. It starts with a header and a card
 * showing the last backup and the run controls. Then come an optional recovery-words prompt and
 * the error and notice lines, followed by labelled sections for destination, media, frequency,
 * unlock code and restore. It keeps no state of its own: values arrive as parameters, and user
 * actions leave through callbacks or by setting the MutableState flags it receives. The
 * ColumnScope helpers place their text and buttons straight into the enclosing card's column.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.backups.BackupFrequency
import im.qchat.app.data.backups.BackupRunState
import im.qchat.app.data.backups.BackupSettings
import im.qchat.app.data.backups.LastBackupItem
import im.qchat.app.ui.components.GlassCard
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QToggle
import im.qchat.app.ui.components.SectionLabel
import im.qchat.app.ui.groups.PageHeader
import im.qchat.app.ui.theme.Brand

/**
 * runState and running are separate inputs. runState decides whether the progress banner appears,
 * and running alone disables the button, so a true running with a null runState gives a disabled
 * button and no banner.
 */
@Composable
private fun BackupsContentBody(
    backupSettings: BackupSettings,
    runState: BackupRunState?,
    running: Boolean,
    ui: BackupsState,
    onBack: () -> Unit,
    onBackUpNow: () -> Unit,
    onCancelRun: () -> Unit,
    onClearMessages: () -> Unit,
    onIncludeMedia: (Boolean) -> Unit,
    onFrequency: (BackupFrequency) -> Unit,
    upgradeInfo: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    confirmCode: MutableState<Boolean>,
    onPickFolder: () -> Unit,
    onUseServer: (Boolean) -> Unit,
    onRemoveFolder: () -> Unit,
    onEnterWords: () -> Unit,
    onCodeOff: () -> Unit,
    onRestore: () -> Unit,
) {
    // The status and navigation bar insets are applied before verticalScroll, so they stay outside
    // the scrolling area. The inner padding (16 dp sides, 12 dp top, 32 dp bottom) scrolls with
    // the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp, 12.dp, 16.dp, 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageHeader("Backups", onBack)

        GlassCard(
            modifier = Modifier.fillMaxWidth(),
        ) {
            RunCard(
                run = runState,
                running = running,
                newest = ui.newest,
                onBackUp = onBackUpNow,
                onCancel = onCancelRun,
            )
        }

        // The prompt needs both checks. While ui.loading is true it stays hidden even if hasKey is
        // still false, so it only appears once loading has finished and no key was found.
        if (!ui.loading && !ui.hasKey) {
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                EnterWordsCard(onEnterWords = onEnterWords)
            }
        }
        // Both the error line and the notice line call onClearMessages when tapped, so how much
        // gets cleared is up to that one handler.
        ui.error?.let { msg ->
            Text(
                msg,
                color = Brand.danger,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onClearMessages() },
            )
        }
        ui.notice?.let { msg ->
            Text(
                msg,
                color = Brand.success,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onClearMessages() },
            )
        }

        SectionLabel("Where", modifier = Modifier.padding(top = 12.dp))
        // The upgrade flag is only ever set to true here, through onShowUpgrade; nothing in this
        // file sets it back.
        RowsCard {
            WhereRows(
                ui = ui,
                settings = backupSettings,
                onPickFolder = onPickFolder,
                onUseServer = onUseServer,
                onShowUpgrade = { upgradeInfo.value = true },
                onRemoveFolder = onRemoveFolder,
            )
        }

        SectionLabel("What", modifier = Modifier.padding(top = 12.dp))
        RowsCard { MediaRowContent(settings = backupSettings, onIncludeMedia = onIncludeMedia) }

        SectionLabel("How often", modifier = Modifier.padding(top = 12.dp))
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            FrequencyPillsContent(settings = backupSettings, onFrequency = onFrequency)
        }

        SectionLabel("Unlock", modifier = Modifier.padding(top = 12.dp))
        RowsCard {
            // confirmCode and, below, confirmDelete are passed as MutableState rather than
            // callbacks, so the child rows can flip them directly.
            SeparateCodeRowContent(state = ui, onCodeOff = onCodeOff, confirmCode = confirmCode)
        }

        SectionLabel(
            "Restore",
            modifier = Modifier.padding(top = 12.dp)
        )
        RowsCard {
            RestoreAndDeleteContent(onRestore = onRestore, state = ui, confirmDelete = confirmDelete)
        }
    }
}

/** The last backup, the running one's progress, and the Back up now button. */
@Composable
private fun ColumnScope.RunCard(
    run: BackupRunState?,
    running: Boolean,
    newest: LastBackupItem?,
    onBackUp: () -> Unit,
    onCancel: () -> Unit,
) {
    // newest may be null, and BackupText.lastBackup receives it as is.
    Text(BackupText.lastBackup(newest), color = Brand.text, fontSize = 13.sp, lineHeight = 19.sp)
    // The progress banner, with its cancel action, appears only while a run state exists.
    if (run != null) RunBanner(run, onCancel)
    // The button follows running only: it stays enabled whenever running is false, even if a run
    // state is shown.
    QButton("Back up now", onBackUp, enabled = !running, size = QButtonSize.Md)
}

/** Asked while this phone has no backup key yet. */
@Composable
private fun ColumnScope.EnterWordsCard(onEnterWords: () -> Unit) {
    Text(BackupText.NEED_WORDS, color = Brand.text, fontSize = 13.sp, lineHeight = 19.sp)
    QButton("Enter recovery words", onEnterWords, kind = QButtonKind.Ghost, size = QButtonSize.Md)
}

/** The two destinations: Q Chat storage (paid plans) and a folder on this phone. */
@Composable
private fun ColumnScope.WhereRows(
    ui: BackupsState,
    settings: BackupSettings,
    onPickFolder: () -> Unit,
    onUseServer: (Boolean) -> Unit,
    onShowUpgrade: () -> Unit,
    onRemoveFolder: () -> Unit,
) {
    // paid is compared with true, so both false and null count as unpaid. In that case the
    // subtitle shows PAID_ONLY, tapping the row opens the upgrade info, and the toggle is
    // disabled. When paid, onClick is null and the toggle is live.
    SettingsRow(
        title = "Q Chat storage",
        sub = if (ui.paid == true) BackupText.SERVER_HINT else BackupText.PAID_ONLY,
        onClick = if (ui.paid == true) null else onShowUpgrade,
        trailing = { QToggle(settings.server, onUseServer, enabled = ui.paid == true, contentDescription = "Q Chat storage") },
    )
    RowDivider()
    // The subtitle and the button are chosen separately. folderName falls back to FOLDER_HINT,
    // while folderUri alone picks Choose or Remove, so a set URI with a null name shows the hint
    // next to Remove.
    SettingsRow(
        title = "Folder",
        sub = settings.folderName ?: BackupText.FOLDER_HINT,
        trailing = {
            if (settings.folderUri == null) QButton("Choose", onPickFolder, size = QButtonSize.Sm, fullWidth = false)
            else QButton("Remove", onRemoveFolder, kind = QButtonKind.Ghost, size = QButtonSize.Sm, fullWidth = false)
        },
    )
}
