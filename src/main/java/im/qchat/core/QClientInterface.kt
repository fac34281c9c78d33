/*
 * Declares the operations a chat client core offers to the app: accounts, contacts, one-to-one and
 * group messaging, group calls, call logs, backups and restores, device linking, private notes,
 * licenses and settings. Most members are suspend functions, so callers must run them inside a
 * coroutine, while a smaller set such as account(), connectionState(), backupStatus(),
 * privateNotes() and ktStatus() are plain functions that return without suspending. Peers,
 * accounts, groups and calls are passed as ByteArray, while messages, attachments and call-log
 * rows are passed as Long. Many messaging calls come in pairs, one taking a peer ByteArray and a
 * "To" variant taking a ConversationId, so one-to-one and group conversations can share a path.
 */
package im.qchat.core

/**
 * Silences inspections that would flag the explicit public modifiers, fully qualified names and
 * bound checks used throughout the declarations.
 */
@Suppress("RedundantVisibilityModifierJvm", "RemoveRedundantQualifierName", "FINITE_BOUNDS_VIOLATION_IN_JAVA")
public interface QClientInterface {
    /**
     * Peer keys are ByteArray, whose equals compares identity rather than contents, so code
     * matching a peer against a stored key or a List<ByteArray> must use contentEquals.
     */
    public suspend fun accept(peer: ByteArray): Unit

    public suspend fun acceptIdentityChange(peer: ByteArray): Unit

    /**
     * Plain, non-suspend accessor, so it can be read from code that is not running in a coroutine,
     * unlike most members here.
     */
    public fun account(): AccountInfo

    /**
     * Returns the same List<NotAddedMember> type as answerJoinRequest and retryPendingMembers, so
     * one piece of UI code can present the result of all three.
     */
    public suspend fun addGroupMembers(groupId: ByteArray, accounts: List<ByteArray>): List<NotAddedMember>

    public suspend fun answerJoinRequest(groupId: ByteArray, account: ByteArray, approve: Boolean): List<NotAddedMember>

    /**
     * The listener is nullable, so a backup can run without progress callbacks; the outcome comes
     * back as the BackupResult.
     */
    public suspend fun backupNow(target: BackupTarget, settings: BackupSettings, listener: BackupListener?): BackupResult

    public fun backupStatus(): BackupStatus

    public suspend fun beginLink(): LinkRequest

    public suspend fun blockedContacts(): List<Conversation>

    public fun callHistory(limit: UInt): List<CallLogEntry>

    public fun callLog(peer: ByteArray, limit: UInt): List<CallLogEntry>

    /**
     * A plain function, so it can be invoked without a coroutine, for example while a backupNow
     * call is still suspended elsewhere.
     */
    public fun cancelBackup(): Unit

    public suspend fun cancelHistory(): Unit

    public suspend fun chatList(): List<ChatListItem>

    public suspend fun checkVerificationQr(peer: ByteArray, scanned: ByteArray): QrCheck

    public suspend fun closeViewOnce(messageId: Long): Unit

    public suspend fun confirmUsername(username: String): String

    public fun connectionState(): ConnectionState

    public suspend fun contact(peer: ByteArray): Conversation?

    public suspend fun conversationMessages(conversation: ConversationId, limit: UInt): List<Message>

    public suspend fun conversations(): List<Conversation>

    public suspend fun createAccount(username: String, licenseKey: String?, platform: String): CreatedAccount

    public suspend fun createGroup(group: NewGroup): GroupCreated

    /**
     * ttlSecs is unsigned, so a negative lifetime cannot be passed, and password is optional. The
     * returned PrivateNoteLink carries a String id, the same type deletePrivateNote takes and
     * PrivateNoteInfo.id holds.
     */
    public suspend fun createPrivateNote(text: String, ttlSecs: UInt, password: String?, notifyOnRead: Boolean): PrivateNoteLink

    public suspend fun declineGroupCall(groupId: ByteArray, callId: ByteArray): Unit

    public suspend fun deleteAccount(): Unit

    /**
     * Takes a Long? that matches the Long id returned by recordCall; the parameter is nullable, so
     * callers may pass null.
     */
    public fun deleteCallHistory(id: Long?): Unit

    public suspend fun deleteChat(peer: ByteArray): Unit

    public suspend fun deleteForEveryone(messageId: Long): Unit

    public suspend fun deleteForMe(messageId: Long): Unit

    public suspend fun deletePrivateNote(id: String): Unit

    public suspend fun deletePushToken(): Unit

    public suspend fun deleteServerBackup(): Unit

    public suspend fun deviceAllowance(): DeviceAllowance

    public suspend fun devices(): List<Device>

    public suspend fun downloadAttachment(attachmentId: Long): Unit

    /**
     * Kotlin keeps default values declared on an interface for every implementation, and
     * overriding functions may not redeclare them, so callers can omit title or description.
     */
    public suspend fun editGroupInfo(groupId: ByteArray, title: String? = null, description: String? = null): Unit

    public suspend fun editMessage(messageId: Long, body: String): Unit

    public suspend fun estimateHistory(options: HistoryTransfer): HistoryEstimate

    public suspend fun forwardMessage(messageId: Long, peers: List<ByteArray>): List<Message>

    /**
     * Same operation as forwardMessage but addressed by ConversationId, so a message can be
     * forwarded into group conversations as well as to peers.
     */
    public suspend fun forwardMessageTo(messageId: Long, to: List<ConversationId>): List<Message>

    public suspend fun group(groupId: ByteArray): GroupInfo?

    public fun groupCallHistory(groupId: ByteArray, limit: UInt): List<GroupCallRecord>

    public suspend fun groupCallKeys(callId: ByteArray): CallKeys

    public suspend fun groupCallMediaReport(callId: ByteArray, report: MediaReport): Unit

    public suspend fun groupCallParticipants(callId: ByteArray): List<CallParticipant>

    public suspend fun groupCalls(): List<GroupCallInfo>

    public suspend fun groupInviteLink(groupId: ByteArray): GroupInviteLink?

    public suspend fun groupJoinRequests(groupId: ByteArray): List<JoinRequest>

    public suspend fun groupReceipts(messageId: Long): GroupReceipts

    public suspend fun groups(): List<GroupInfo>

    /**
     * Shares the RestoreSource and BackupUnlock parameters with restoreBackup and
     * restoreBackupMedia, so the same pair a caller builds to inspect a backup can be handed on to
     * restore it.
     */
    public suspend fun inspectBackup(source: RestoreSource, unlock: BackupUnlock): BackupInfo

    public suspend fun joinGroupCall(groupId: ByteArray, callId: ByteArray): Unit

    public suspend fun joinRequestStatus(url: String): JoinRequestStatus

    public suspend fun ktCheckNow(): KtStatus

    public fun ktContact(peer: ByteArray): ContactKt

    public fun ktDismiss(id: Long): Unit

    public fun ktEvidence(id: Long): String

    public fun ktStatus(): KtStatus

    public suspend fun leaveGroup(groupId: ByteArray): Unit

    public suspend fun leaveGroupCall(callId: ByteArray): Unit

    public suspend fun license(): License

    /**
     * The UShort result has the type that removeDevice and sendHistory take as deviceNo, so it can
     * be passed straight to them.
     */
    public suspend fun linkDevice(qr: String): UShort

    public suspend fun linkDeviceWith(qr: String, history: HistoryTransfer?): UShort

    /**
     * The result is nullable, so callers must handle a null account key before using it as a peer.
     */
    public suspend fun lookupUsername(username: String): ByteArray?

    public suspend fun markConversationRead(conversation: ConversationId): Unit

    public suspend fun markRead(peer: ByteArray): Unit

    public suspend fun markVoicePlayed(attachmentId: Long): Unit

    public suspend fun messages(peer: ByteArray, limit: UInt): List<Message>

    public fun myProfile(): MyProfile

    public suspend fun openViewOnce(messageId: Long): String

    public suspend fun previewGroupLink(url: String): GroupLinkPreview

    public suspend fun privacy(): Privacy

    /**
     * Unlike createPrivateNote and deletePrivateNote, this listing does not suspend.
     */
    public fun privateNotes(): List<PrivateNoteInfo>

    public suspend fun profiles(accounts: List<ByteArray>): List<MemberProfile>

    public suspend fun react(messageId: Long, emoji: String?): Unit

    public suspend fun readdGroupMember(groupId: ByteArray, account: ByteArray): Unit

    /**
     * Both reconnect calls are plain functions, so they can be triggered from callbacks that have
     * no coroutine scope.
     */
    public fun reconnect(): Unit

    public fun reconnectIfDead(): Unit

    public fun recordCall(entry: CallLogEntry): Long

    /**
     * Only pin is optional here; username, recoveryWords and platform are required strings.
     */
    public suspend fun recoverAccount(
        username: String,
        recoveryWords: String,
        pin: String?,
        platform: String,
    ): AccountInfo

    public suspend fun redeemLicense(licenseKey: String): License

    public suspend fun removeDevice(deviceNo: UShort): Unit

    public suspend fun removeGroupMembers(groupId: ByteArray, accounts: List<ByteArray>): Unit

    public suspend fun renameThisDevice(name: String?): Unit

    public suspend fun repairGroup(groupId: ByteArray, drop: List<ByteArray>): GroupInfo?

    public suspend fun report(
        peer: ByteArray,
        reason: String?,
        comment: String,
        includeLastMessages: Boolean,
        groupId: ByteArray?,
        upToSentAt: Long?,
        alsoBlock: Boolean,
    ): Unit

    public suspend fun reportGroup(groupId: ByteArray, reason: String?, comment: String, includeLastMessages: Boolean): Unit

    public suspend fun reportUsername(username: String, reason: String?, comment: String): Unit

    public suspend fun requestHistory(): Unit

    public suspend fun requestToJoinGroup(url: String): Unit

    public suspend fun resetGroupInviteLink(groupId: ByteArray): GroupInviteLink?

    public suspend fun respondGroupRequest(groupId: ByteArray, action: GroupRequestAction): Unit

    public suspend fun restoreBackup(
        source: RestoreSource,
        unlock: BackupUnlock,
        replace: Boolean,
        listener: BackupListener?,
    ): RestoreResult

    public suspend fun restoreBackupMedia(
        source: RestoreSource,
        unlock: BackupUnlock,
        listener: BackupListener?,
    ): MediaRestoreResult

    public suspend fun retryPendingMembers(groupId: ByteArray): List<NotAddedMember>

    public suspend fun safetyNumber(peer: ByteArray): SafetyNumber

    public suspend fun sendCall(peer: ByteArray, message: ByteArray): Unit

    /**
     * replyTo defaults to null and viewOnce to false through the interface defaults, so a plain
     * send needs only peer, files and caption.
     */
    public suspend fun sendFiles(
        peer: ByteArray,
        files: List<OutgoingFile>,
        caption: String?,
        replyTo: Long? = null,
        viewOnce: Boolean = false,
    ): Message

    public suspend fun sendFilesTo(
        conversation: ConversationId,
        files: List<OutgoingFile>,
        caption: String?,
        replyTo: Long? = null,
        viewOnce: Boolean = false,
    ): Message

    public suspend fun sendHistory(deviceNo: UShort, options: HistoryTransfer): Unit

    public suspend fun sendSticker(peer: ByteArray, packId: String, stickerId: String, emoji: String?, replyTo: Long? = null): Message

    public suspend fun sendStickerTo(
        conversation: ConversationId,
        packId: String,
        stickerId: String,
        emoji: String?,
        replyTo: Long? = null,
    ): Message

    public suspend fun sendText(peer: ByteArray, body: String, replyTo: Long? = null): Message

    public suspend fun sendTextTo(conversation: ConversationId, body: String, replyTo: Long? = null): Message

    public suspend fun setBlocked(peer: ByteArray, blocked: Boolean): Unit

    public suspend fun setChatState(conversation: ConversationId, state: ChatState): Unit

    /**
     * untilMs is an unsigned millisecond value, so negative times cannot be expressed; setMuted
     * takes the same type for single peers.
     */
    public suspend fun setConversationMuted(conversation: ConversationId, untilMs: ULong): Unit

    public suspend fun setConversationTyping(conversation: ConversationId, started: Boolean): Unit

    /**
     * Takes unsigned seconds but returns a nullable UInt, so callers must handle a null result;
     * setGroupExpireTimer has the same shape.
     */
    public suspend fun setExpireTimer(peer: ByteArray, seconds: UInt): UInt?

    public suspend fun setGroupAdmin(groupId: ByteArray, account: ByteArray, admin: Boolean): Unit

    public suspend fun setGroupCallMedia(media: GroupCallMedia?): Unit

    public suspend fun setGroupExpireTimer(groupId: ByteArray, seconds: UInt): UInt?

    public suspend fun setGroupInviteLink(groupId: ByteArray, on: Boolean): GroupInviteLink

    public suspend fun setGroupPhoto(groupId: ByteArray, photoPath: String?): Unit

    public suspend fun setGroupSettings(groupId: ByteArray, settings: GroupSettings): Unit

    public suspend fun setMuted(peer: ByteArray, untilMs: ULong): Unit

    public suspend fun setPrivacy(readReceipts: Boolean, typingIndicators: Boolean): Unit

    public suspend fun setProfile(
        name: String?,
        avatarPath: String?,
        removeAvatar: Boolean,
    ): Unit

    public suspend fun setPushToken(kind: String, token: String): Unit

    public suspend fun setRecoveryPin(pin: String): Unit

    public suspend fun setSyncedSettings(settings: SyncedSettings): Unit

    public suspend fun setTyping(peer: ByteArray, started: Boolean): Unit

    public suspend fun setVerified(peer: ByteArray, verified: Boolean): Unit

    public suspend fun signupConfig(): SignupConfig

    /**
     * Takes the EventListener as its only parameter and does not suspend; stop takes no arguments.
     */
    public fun start(listener: EventListener): Unit

    public suspend fun startGroupCall(groupId: ByteArray, video: Boolean, ring: Boolean): ByteArray

    public fun stop(): Unit

    public suspend fun syncGroups(): Unit

    /**
     * The timeout is unsigned milliseconds, and the result is a Boolean rather than Unit, so
     * callers get a yes or no answer back.
     */
    public suspend fun syncNow(timeoutMs: UInt): Boolean

    public suspend fun syncedSettings(): SyncedSettings

    public fun tierCatalog(): List<TierStyle>

    public fun tierStyle(tier: String): TierStyle

    public suspend fun turnCredentials(): TurnCredentials

    public suspend fun unlinkThisDevice(): Unit

    /**
     * Takes the words as a plain String and does not suspend; useSeparateBackupCode is the other
     * backup-code call and returns a List<String> instead.
     */
    public fun useRecoveryWordsForBackup(words: String): Unit

    public fun useSeparateBackupCode(): List<String>

    public fun username(): String

    /**
     * The empty companion gives a named receiver, QClientInterface.Companion, on which extension
     * functions can be declared.
     */
    public companion object
}
