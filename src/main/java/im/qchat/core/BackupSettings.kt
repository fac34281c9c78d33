/*
 * Backup options: whether media is included, local settings as string pairs, and the app version.
 */
package im.qchat.core

data class BackupSettings(
    var includeMedia: Boolean,
    var localSettings: Map<String, String>,
    var appVersion: String,
) {
    companion object
}
