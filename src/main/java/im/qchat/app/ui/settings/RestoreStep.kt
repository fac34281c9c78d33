package im.qchat.app.ui.settings

import im.qchat.app.data.backups.BackupSourceRef
import im.qchat.app.data.backups.BackupStage
import im.qchat.app.data.backups.BackupSummary
import im.qchat.app.data.backups.RestoreSummary

// 恢复流程的各个步骤，给 UI 用。
sealed interface RestoreStep {
    /** 自动找备份中。 */
    data object Looking : RestoreStep

    /** 找到了——需要输配对码。 */
    data class NeedCode(val source: BackupSourceRef, val error: String? = null) : RestoreStep
    /** 输恢复口令。 */
    data class NeedWords(val source: BackupSourceRef, val error: String? = null) : RestoreStep
    /** 备份摘要。要不要替换本机？ */
    data class Found(val summary: BackupSummary, val source: BackupSourceRef) : RestoreStep
    /** 要求再点一次确认替换。 */
    data class ConfirmReplace(val source: BackupSourceRef) : RestoreStep
    /** 正在替换：当前阶段和进度百分比。 */
    data class Restoring(val stage: BackupStage, val percent: Int) : RestoreStep
    /** 恢复完成。 */
    data class Done(val summary: RestoreSummary) : RestoreStep
    /** 恢复失败。 */
    data class Failed(val message: String, val source: BackupSourceRef? = null) : RestoreStep
    /** 没找到任何可恢复的备份。 */
    data class NotFound(val message: String) : RestoreStep
}
