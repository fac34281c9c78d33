/*
 * Mutable settings record; equality compares all nine fields, linkPreviews alone may be null, and
 * defaultExpireTimer is unsigned.
 */
package im.qchat.core

data class SyncedSettings(
    var readReceipts: Boolean,
    var typingIndicators: Boolean,
    var linkPreviews: Boolean?,
    var defaultExpireTimer: UInt,
    var notificationPreview: NotificationPreview,
    var stickerPackOrder: List<String>,
    var hiddenStickerPacks: List<String>,
    var callRelayOnly: Boolean,
    var unlisted: Boolean,
) {
    companion object
}
