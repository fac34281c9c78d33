// Stand-in for the native core library "qchat": its scaffolding, symbol by symbol: lift the arguments with the
// bindings' own converters, run the stand-in logic, lower the result. A symbol missing here panics with its name.
package im.qchat.standin

import im.qchat.core.*

internal object Handlers {
    val table = HashMap<String, (Frame) -> Any?>()

    private const val FN = "uniffi_qchat_fn_"

    /** A QClient method: slot 0 is the handle clone the call consumes; the logic runs under the one lock. */
    private fun m(name: String, body: Client.(Frame) -> Any?) {
        table["${FN}method_qclient_$name"] = { f ->
            val h = f.long(0)
            try { val c = StandIn.objects.get(h) as Client; synchronized(Server) { c.body(f) } } finally { StandIn.objects.release(h) }
        }
    }

    private fun fn(name: String, body: (Frame) -> Any?) { table["$FN$name"] = body }

    private fun objectType(type: String) {
        fn("clone_$type") { f -> StandIn.objects.clone(f.long(0)) }
        fn("free_$type") { f -> StandIn.objects.release(f.long(0)) }
    }

    private fun conv(f: Frame, i: Int) = f.lift(i, FfiConverterTypeConversationId)
    private fun bool(v: Boolean) = FfiConverterBoolean.lower(v)

    init {
        objectType("qclient")
        objectType("linkrequest")
        objectType("groupcallframecrypto")
        fn("constructor_qclient_new") { f -> StandIn.objects.add(Client(f.lift(0, FfiConverterTypeClientConfig))) }

        // (a) account, lifecycle, licence
        m("start") { f -> start(f.long(1)) }
        m("stop") { stop() }
        m("connection_state") { FfiConverterTypeConnectionState.lower(connectionState()) }
        m("reconnect") { if (started) Server.drain(this) }
        m("reconnect_if_dead") { if (started) Server.drain(this) }
        m("sync_now") { if (started) Server.drain(this); bool(started) }
        m("signup_config") { FfiConverterTypeSignupConfig.lower(signupConfig()) }
        m("create_account") { f -> FfiConverterTypeCreatedAccount.lower(createAccount(f.str(1), f.optStr(2), f.str(3))) }
        m("recover_account") { f -> FfiConverterTypeAccountInfo.lower(recoverAccount(f.str(1), f.str(2), f.optStr(3), f.str(4))) }
        m("account") { FfiConverterTypeAccountInfo.lower(account()) }
        m("username") { FfiConverterString.lower(username()) }
        m("confirm_username") { f -> FfiConverterString.lower(confirmUsername(f.str(1))) }
        m("set_recovery_pin") { f -> setRecoveryPin(f.str(1)) }
        m("delete_account") { deleteAccount() }
        m("license") { FfiConverterTypeLicense.lower(license()) }
        m("redeem_license") { f -> FfiConverterTypeLicense.lower(redeemLicense(f.str(1))) }
        m("my_profile") { FfiConverterTypeMyProfile.lower(myProfile()) }
        m("set_profile") { f -> setProfile(f.optStr(1), f.optStr(2), f.bool(3)) }

        // (b) contacts, 1:1 messaging, chat list
        m("lookup_username") { f -> FfiConverterOptionalByteArray.lower(lookupUsername(f.str(1))) }
        m("contact") { f -> FfiConverterOptionalTypeConversation.lower(contact(f.bytes(1))) }
        m("conversations") { FfiConverterSequenceTypeConversation.lower(conversations()) }
        m("blocked_contacts") { FfiConverterSequenceTypeConversation.lower(blockedContacts()) }
        m("accept") { f -> accept(f.bytes(1)) }
        m("accept_identity_change") { f -> acceptIdentityChange(f.bytes(1)) }
        m("set_blocked") { f -> setBlocked(f.bytes(1), f.bool(2)) }
        m("set_muted") { f -> setMuted(f.bytes(1), f.long(2).toULong()) }
        m("set_verified") { f -> setVerified(f.bytes(1), f.bool(2)) }
        m("profiles") { f -> FfiConverterSequenceTypeMemberProfile.lower(profiles(f.lift(1, FfiConverterSequenceByteArray))) }
        m("safety_number") { f -> FfiConverterTypeSafetyNumber.lower(safetyNumber(f.bytes(1))) }
        m("check_verification_qr") { f -> FfiConverterTypeQrCheck.lower(checkVerificationQr(f.bytes(1), f.bytes(2))) }
        m("messages") { f -> FfiConverterSequenceTypeMessage.lower(messages(f.bytes(1), f.int(2).toUInt())) }
        m("conversation_messages") { f -> FfiConverterSequenceTypeMessage.lower(conversationMessages(conv(f, 1), f.int(2).toUInt())) }
        m("send_text") { f -> FfiConverterTypeMessage.lower(send(ConversationId.Peer(f.bytes(1)), f.str(2), f.lift(3, FfiConverterOptionalLong))) }
        m("send_text_to") { f -> FfiConverterTypeMessage.lower(send(conv(f, 1), f.str(2), f.lift(3, FfiConverterOptionalLong))) }
        m("send_sticker_to") { f -> FfiConverterTypeMessage.lower(sendSticker(conv(f, 1), f.str(2), f.str(3), f.optStr(4), f.lift(5, FfiConverterOptionalLong))) }
        m("send_files") { f -> FfiConverterTypeMessage.lower(sendFiles(ConversationId.Peer(f.bytes(1)), outgoing(f.lift(2, FfiConverterSequenceTypeOutgoingFile)), f.optStr(3), f.lift(4, FfiConverterOptionalLong), f.bool(5))) }
        m("send_files_to") { f -> FfiConverterTypeMessage.lower(sendFiles(conv(f, 1), outgoing(f.lift(2, FfiConverterSequenceTypeOutgoingFile)), f.optStr(3), f.lift(4, FfiConverterOptionalLong), f.bool(5))) }
        m("forward_message") { f -> FfiConverterSequenceTypeMessage.lower(forward(f.long(1), f.lift(2, FfiConverterSequenceByteArray).map { ConversationId.Peer(it) })) }
        m("edit_message") { f -> editMessage(f.long(1), f.str(2)) }
        m("react") { f -> react(f.long(1), f.optStr(2)) }
        m("delete_for_me") { f -> deleteForMe(f.long(1)) }
        m("delete_for_everyone") { f -> deleteForEveryone(f.long(1)) }
        m("mark_conversation_read") { f -> markConversationRead(conv(f, 1)) }
        m("set_conversation_typing") { f -> setConversationTyping(conv(f, 1), f.bool(2)) }
        m("set_expire_timer") { f -> FfiConverterOptionalUInt.lower(setExpireTimer(f.bytes(1), f.int(2).toUInt())) }
        m("open_view_once") { f -> FfiConverterString.lower(openViewOnce(f.long(1))) }
        m("close_view_once") { f -> closeViewOnce(f.long(1)) }
        m("download_attachment") { f -> downloadAttachment(f.long(1)) }
        m("mark_voice_played") { f -> markVoicePlayed(f.long(1)) }
        m("delete_chat") { f -> deleteChat(f.bytes(1)) }
        m("set_chat_state") { f -> setChatState(conv(f, 1), f.lift(2, FfiConverterTypeChatState)) }
        m("set_conversation_muted") { f -> setConversationMuted(conv(f, 1), f.long(2).toULong()) }
        m("chat_list") { FfiConverterSequenceTypeChatListItem.lower(chatList()) }
        m("report") { f -> val p = f.bytes(1); f.optStr(2); f.str(3); f.lift(5, FfiConverterOptionalByteArray); f.lift(6, FfiConverterOptionalLong); report(p, f.bool(7)) }
        m("report_group") { f -> val g = f.bytes(1); f.optStr(2); f.str(3); serverGroup(g); Unit }

        // (c) groups and invite links
        m("create_group") { f -> FfiConverterTypeGroupCreated.lower(createGroup(f.lift(1, FfiConverterTypeNewGroup))) }
        m("group") { f -> FfiConverterOptionalTypeGroupInfo.lower(groupInfo(f.bytes(1))) }
        m("add_group_members") { f -> FfiConverterSequenceTypeNotAddedMember.lower(addGroupMembers(f.bytes(1), f.lift(2, FfiConverterSequenceByteArray))) }
        m("remove_group_members") { f -> removeGroupMembers(f.bytes(1), f.lift(2, FfiConverterSequenceByteArray)) }
        m("retry_pending_members") { f -> serverGroup(f.bytes(1)); FfiConverterSequenceTypeNotAddedMember.lower(emptyList()) }
        m("repair_group") { f -> FfiConverterOptionalTypeGroupInfo.lower(f.bytes(1).let { g -> f.lift(2, FfiConverterSequenceByteArray); groupInfo(g) }) }
        m("leave_group") { f -> leaveGroup(f.bytes(1)) }
        m("set_group_admin") { f -> setGroupAdmin(f.bytes(1), f.bytes(2), f.bool(3)) }
        m("edit_group_info") { f -> editGroupInfo(f.bytes(1), f.optStr(2), f.optStr(3)) }
        m("set_group_photo") { f -> setGroupPhoto(f.bytes(1), f.optStr(2)) }
        m("set_group_settings") { f -> setGroupSettings(f.bytes(1), f.lift(2, FfiConverterTypeGroupSettings)) }
        m("respond_group_request") { f -> respondGroupRequest(f.bytes(1), f.lift(2, FfiConverterTypeGroupRequestAction)) }
        m("group_receipts") { f -> FfiConverterTypeGroupReceipts.lower(groupReceipts(f.long(1))) }
        m("group_invite_link") { f -> FfiConverterOptionalTypeGroupInviteLink.lower(groupInviteLink(f.bytes(1))) }
        m("set_group_invite_link") { f -> FfiConverterTypeGroupInviteLink.lower(setGroupInviteLink(f.bytes(1), f.bool(2))) }
        m("reset_group_invite_link") { f -> FfiConverterOptionalTypeGroupInviteLink.lower(resetGroupInviteLink(f.bytes(1))) }
        m("preview_group_link") { f -> FfiConverterTypeGroupLinkPreview.lower(previewGroupLink(f.str(1))) }
        m("request_to_join_group") { f -> requestToJoinGroup(f.str(1)) }
        m("join_request_status") { f -> FfiConverterTypeJoinRequestStatus.lower(joinRequestStatus(f.str(1))) }
        m("group_join_requests") { f -> FfiConverterSequenceTypeJoinRequest.lower(groupJoinRequests(f.bytes(1))) }
        m("answer_join_request") { f -> FfiConverterSequenceTypeNotAddedMember.lower(answerJoinRequest(f.bytes(1), f.bytes(2), f.bool(3))) }

        // (d) calls: 1:1 signalling and call log, group calls
        m("send_call") { f -> sendCall(f.bytes(1), f.bytes(2)) }
        m("record_call") { f -> recordCall(f.lift(1, FfiConverterTypeCallLogEntry)) }
        m("call_history") { f -> FfiConverterSequenceTypeCallLogEntry.lower(callHistory(f.int(1).toUInt())) }
        m("call_log") { f -> FfiConverterSequenceTypeCallLogEntry.lower(callLog(f.bytes(1), f.int(2).toUInt())) }
        m("turn_credentials") { FfiConverterTypeTurnCredentials.lower(turnCredentials()) }
        m("start_group_call") { f -> FfiConverterByteArray.lower(startGroupCall(f.bytes(1), f.bool(2), f.bool(3))) }
        m("join_group_call") { f -> joinGroupCall(f.bytes(1), f.bytes(2)) }
        m("leave_group_call") { f -> leaveGroupCall(f.bytes(1)) }
        m("decline_group_call") { f -> declineGroupCall(f.bytes(1), f.bytes(2)) }
        m("group_calls") { FfiConverterSequenceTypeGroupCallInfo.lower(groupCalls()) }
        m("group_call_participants") { f -> FfiConverterSequenceTypeCallParticipant.lower(groupCallParticipants(f.bytes(1))) }
        m("group_call_history") { f -> FfiConverterSequenceTypeGroupCallRecord.lower(groupCallHistory(f.bytes(1), f.int(2).toUInt())) }
        m("group_call_media_report") { f -> f.bytes(1); f.lift(2, FfiConverterTypeMediaReport); Unit }
        m("set_group_call_media") { f -> setMedia(f.rb(1)) }

        // (e) devices, linking, history
        m("begin_link") { StandIn.objects.add(beginLink()) }
        fn("method_linkrequest_qr") { f -> val h = f.long(0); try { FfiConverterString.lower((StandIn.objects.get(h) as LinkReq).qr()) } finally { StandIn.objects.release(h) } }
        fn("method_linkrequest_complete") { f ->
            val h = f.long(0)
            try { val p = f.str(1); synchronized(Server) { (StandIn.objects.get(h) as LinkReq).complete(p) } } finally { StandIn.objects.release(h) }
        }
        m("link_device") { f -> FfiConverterUShort.lower(linkDevice(f.str(1), null)) }
        m("link_device_with") { f -> FfiConverterUShort.lower(linkDevice(f.str(1), f.lift(2, FfiConverterOptionalTypeHistoryTransfer))) }
        m("devices") { FfiConverterSequenceTypeDevice.lower(devices()) }
        m("device_allowance") { FfiConverterTypeDeviceAllowance.lower(deviceAllowance()) }
        m("remove_device") { f -> removeDevice(f.int(1).toUShort()) }
        m("unlink_this_device") { unlinkThisDevice() }
        m("rename_this_device") { f -> renameThisDevice(f.optStr(1)) }
        m("request_history") { requestHistory() }
        m("send_history") { f -> sendHistory(f.int(1).toUShort(), f.lift(2, FfiConverterTypeHistoryTransfer)) }
        m("cancel_history") { me(); Unit }
        m("estimate_history") { f -> FfiConverterTypeHistoryEstimate.lower(estimateHistory(f.lift(1, FfiConverterTypeHistoryTransfer))) }

        // (f) backups
        m("backup_now") { f -> FfiConverterTypeBackupResult.lower(backupNow(f.lift(1, FfiConverterTypeBackupTarget), f.lift(2, FfiConverterTypeBackupSettings), f.rb(3))) }
        m("backup_status") { FfiConverterTypeBackupStatus.lower(backupStatus()) }
        m("cancel_backup") { me(); Unit }
        m("delete_server_backup") { deleteServerBackup() }
        m("inspect_backup") { f -> FfiConverterTypeBackupInfo.lower(inspectBackup(f.lift(1, FfiConverterTypeRestoreSource), f.lift(2, FfiConverterTypeBackupUnlock))) }
        m("restore_backup") { f -> FfiConverterTypeRestoreResult.lower(restoreBackup(f.lift(1, FfiConverterTypeRestoreSource), f.lift(2, FfiConverterTypeBackupUnlock), f.bool(3), f.rb(4))) }
        m("restore_backup_media") { f -> FfiConverterTypeMediaRestoreResult.lower(restoreBackupMedia(f.lift(1, FfiConverterTypeRestoreSource), f.lift(2, FfiConverterTypeBackupUnlock), f.rb(3))) }
        m("use_recovery_words_for_backup") { f -> useRecoveryWordsForBackup(f.str(1)) }
        m("use_separate_backup_code") { FfiConverterSequenceString.lower(useSeparateBackupCode()) }

        // (g) private notes, settings, key transparency, tiers
        m("create_private_note") { f -> FfiConverterTypePrivateNoteLink.lower(createPrivateNote(f.str(1), f.int(2).toUInt(), f.optStr(3), f.bool(4))) }
        m("private_notes") { FfiConverterSequenceTypePrivateNoteInfo.lower(privateNotes()) }
        m("delete_private_note") { f -> deletePrivateNote(f.str(1)) }
        m("privacy") { FfiConverterTypePrivacy.lower(privacy()) }
        m("set_privacy") { f -> setPrivacy(f.bool(1), f.bool(2)) }
        m("synced_settings") { FfiConverterTypeSyncedSettings.lower(syncedSettings()) }
        m("set_synced_settings") { f -> setSyncedSettings(f.lift(1, FfiConverterTypeSyncedSettings)) }
        m("set_push_token") { f -> setPushToken(f.str(1), f.str(2)) }
        m("delete_push_token") { deletePushToken() }
        m("kt_status") { FfiConverterTypeKtStatus.lower(ktStatus()) }
        m("kt_check_now") { FfiConverterTypeKtStatus.lower(ktStatus()) }
        m("kt_dismiss") { me(); Unit }
        m("kt_evidence") { me(); throw QException.NotFound() }
        m("tier_catalog") { FfiConverterSequenceTypeTierStyle.lower(tiers) }

        // group-call frame crypto
        fn("constructor_groupcallframecrypto_new") { StandIn.objects.add(FrameCrypto()) }
        fun fc(name: String, body: FrameCrypto.(Frame) -> Any?) = fn("method_groupcallframecrypto_$name") { f ->
            val h = f.long(0)
            try { (StandIn.objects.get(h) as FrameCrypto).body(f) } finally { StandIn.objects.release(h) }
        }
        fc("set_keys") { f -> f.lift(1, FfiConverterTypeCallKeys); Unit }
        fc("clear") { }
        fc("native_handle") { f -> f.long(0) }

        // free functions
        fn("func_normalize_username") { f -> FfiConverterOptionalString.lower(Client.normalize(f.str(0))) }
        fn("func_is_group_link") { f -> bool(f.str(0).trim().let { it.startsWith("qchat://group?") || it.contains("/g#") } ) }
        fn("func_format_voice_duration") { f -> val s = f.int(0).coerceAtLeast(0) / 1000; FfiConverterString.lower("%d:%02d".format(s / 60, s % 60)) }
        fn("func_call_verification_code") { f ->
            val d = Client.sha(listOf(f.str(0), f.str(1)).sorted().joinToString("\n").toByteArray())
            FfiConverterSequenceString.lower((0 until 4).map { Server.WORDS[(d[it].toInt() and 0xff) % Server.WORDS.size] })
        }
        // Call signalling messages are the CallSignal record in the bindings' own encoding.
        fn("func_encode_call_offer") { f -> signal(CallSignal.Offer(f.long(0).toULong(), f.bool(1), f.str(2))) }
        fn("func_encode_call_answer") { f -> signal(CallSignal.Answer(f.long(0).toULong(), f.str(1))) }
        fn("func_encode_call_busy") { f -> signal(CallSignal.Busy(f.long(0).toULong())) }
        fn("func_encode_call_hangup") { f -> signal(CallSignal.Hangup(f.long(0).toULong(), f.lift(1, FfiConverterTypeHangupReason))) }
        fn("func_encode_call_renegotiate") { f -> signal(CallSignal.Renegotiate(f.long(0).toULong(), f.bool(1), f.bool(2), f.str(3))) }
        fn("func_encode_ice_candidates") { f -> signal(CallSignal.Ice(f.long(0).toULong(), f.lift(1, FfiConverterSequenceString))) }
        fn("func_decode_call_message") { f ->
            val b = f.bytes(0)
            FfiConverterOptionalTypeCallSignal.lower(runCatching {
                java.nio.ByteBuffer.wrap(b).let { buf -> FfiConverterTypeCallSignal.read(buf).takeIf { !buf.hasRemaining() } }
            }.getOrNull())
        }
    }

    private fun signal(s: CallSignal): RustBuffer.ByValue {
        val buf = java.nio.ByteBuffer.allocate(FfiConverterTypeCallSignal.allocationSize(s).toInt())
        FfiConverterTypeCallSignal.write(s, buf)
        return FfiConverterByteArray.lower(buf.array().copyOf(buf.position()))
    }
}

/** The app's GroupCallMedia arrives as an optional handle in a buffer; the client keeps it (and frees the one before). */
internal fun Client.setMedia(b: RustBuffer.ByValue) {
    me()
    val bb = b.asByteBuffer()!!
    val h = if (bb.get().toInt() == 0) null else bb.getLong()
    RustBuffer.free(b)
    media?.let { old -> onWorker { StandIn.freeForeign("groupcallmedia", old) } }
    media = h
}

/** Each file to send becomes an attachment record plus the path the sender keeps it at. */
internal fun outgoing(files: List<OutgoingFile>): List<Pair<Attachment, String>> = files.map { o ->
    val f = java.io.File(o.path)
    Attachment(0, o.contentType, o.fileName.ifEmpty { f.name }, f.length().toULong(), 0u, 0u, "", ByteArray(0), AttachmentState.LOCAL, o.path,
        o.voice, o.durationMs, o.waveform, null) to o.path
}
