package im.qchat.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import im.qchat.app.ui.components.GlassCard
import im.qchat.app.ui.components.SectionLabel
import im.qchat.app.ui.groups.PageHeader
import im.qchat.app.ui.theme.Brand

/**
 * Stateless: all data comes in as parameters and every action goes out through a callback. The
 * three MutableState flags are only ever set to true here.
 */
@Composable
private fun BackupsContentBody(
    backupSettings: BackupSettings,
    runState: BackupRunState,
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
    // Modifier order matters. The inset paddings come before verticalScroll, so they stay fixed
    // outside the scrolling area. The last padding comes after it, so the 32dp bottom space sits
    // at the end of the scrolled content.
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

        // The card is enabled only once ui.newest is non-null.
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            enabled = ui.newest != null,
        ) {
            RunCard(
                run = runState,
                hasFolder = ui.hasFolder,
                running = running,
                encrypted = ui.encrypted,
                newest = ui.newest,
                purged = ui.purged,
                onBackUp = onBackUpNow,
                onCancel = onCancelRun,
            )
        }

        // Hidden while loading, so the key prompt never appears before hasKey has its loaded
        // value.
        if (!ui.loading && !ui.hasKey) {
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                EnterWordsCard(onEnterWords = onEnterWords)
            }
        }
        // Error and notice can both show at once. Tapping either one calls onClearMessages.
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

        // This top padding adds to the 12dp column spacing, giving 24dp above each section label.
        SectionLabel("Where", modifier = Modifier.padding(top = 12.dp))
        RowsCard {
            // onShowUpgrade only sets upgradeInfo to true. Nothing here sets it back to false.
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
        RowsCard { WhatRows(settings = backupSettings, onIncludeMedia = onIncludeMedia) }

        SectionLabel("How often", modifier = Modifier.padding(top = 12.dp))
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            // Only OFF and AUTOMATIC can be chosen from this card.
            FrequencyCard(
                selected = backupSettings.frequency,
                onOff = { onFrequency(BackupFrequency.OFF) },
                onAuto = { onFrequency(BackupFrequency.AUTOMATIC) },
            )
        }

        SectionLabel("Unlock", modifier = Modifier.padding(top = 12.dp))
        RowsCard {
            UnlockRows(
                group = ui.group,
                onCodeOff = onCodeOff,
                onDeleteConfirm = { confirmCode.value = true },
            )
        }

        SectionLabel(
            "Restore",
            modifier = Modifier.padding(top = 12.dp)
        )
        RowsCard {
            RestoreRows(
                hasFolder = ui.hasFolder,
                onRestore = onRestore,
                encrypted = ui.encrypted,
                ui = ui,
                onDeleteAsk = { confirmDelete.value = true },
            )
        }
    }
}
