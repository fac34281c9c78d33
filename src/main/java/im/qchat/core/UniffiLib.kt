/*
 * Declares the entry points of the native qchat library and binds them to it through JNA direct
 * mapping the first time the UniffiLib object is touched. Each external function is resolved by
 * its name, takes object handles as Long and structured values as RustBuffer.ByValue, and most
 * report failure through a UniffiRustCallStatus out-argument. Synchronous calls return their
 * result directly. The uniffi_qchat_fn_method functions that take no status argument return a Long
 * future handle instead, which the caller drives with the ffi_qchat_rust_future poll, complete and
 * free functions for the matching result type. The init block binds the library before it
 * registers the callback vtables, and ensureInitialized exists only to force that initializer to
 * run.
 */
package im.qchat.core

import com.sun.jna.Native

/**
 * As a Kotlin object, its initializer runs once, on first access from any thread. JVM class
 * initialization makes other threads wait until it has finished, so no external function here can
 * be reached before Native.register has bound it.
 */
internal object UniffiLib {
    // The Cleaner for the whole library
    internal val CLEANER: UniffiCleaner by lazy {
        // Built on the first read of CLEANER rather than during init. The default lazy mode is
        // synchronized, so concurrent first reads still yield one instance, which is shared
        // library-wide.
        UniffiCleaner.create()
    }

    // Touching this object runs its initializer, which loads the native library.
    internal fun ensureInitialized() {
    }

    /**
     * Gives the caller a second Long handle to the object behind the given one. The returned
     * handle is owned separately and needs its own call to the matching free function further
     * down.
     */
    external fun uniffi_qchat_fn_clone_backuplistener(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long

    external fun uniffi_qchat_fn_clone_eventlistener(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long

    /**
     * Same clone contract as above, for the frame-crypto handles produced by
     * uniffi_qchat_fn_constructor_groupcallframecrypto_new.
     */
    external fun uniffi_qchat_fn_clone_groupcallframecrypto(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long

    external fun uniffi_qchat_fn_clone_groupcallmedia(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long

    external fun uniffi_qchat_fn_clone_linkrequest(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long

    external fun uniffi_qchat_fn_clone_qclient(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long

    /**
     * Needs no input besides the status slot. The Long it returns is a fresh handle whose release
     * path here is uniffi_qchat_fn_free_groupcallframecrypto.
     */
    external fun uniffi_qchat_fn_constructor_groupcallframecrypto_new(uniffi_out_err: UniffiRustCallStatus): Long

    /**
     * The config struct is passed by value, so JNA copies the RustBuffer fields onto the native
     * call rather than passing a reference. The buffer it describes belongs to the native side
     * from this call on.
     */
    external fun uniffi_qchat_fn_constructor_qclient_new(config: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long

    /**
     * Releases one handle. Afterwards that Long must not reach any other function here, including
     * a second free, because it no longer refers to a live object.
     */
    external fun uniffi_qchat_fn_free_backuplistener(handle: Long, uniffi_out_err: UniffiRustCallStatus)

    external fun uniffi_qchat_fn_free_eventlistener(handle: Long, uniffi_out_err: UniffiRustCallStatus)

    external fun uniffi_qchat_fn_free_groupcallframecrypto(handle: Long, uniffi_out_err: UniffiRustCallStatus)

    external fun uniffi_qchat_fn_free_groupcallmedia(handle: Long, uniffi_out_err: UniffiRustCallStatus)

    external fun uniffi_qchat_fn_free_linkrequest(handle: Long, uniffi_out_err: UniffiRustCallStatus)

    /**
     * The client handle used as ptr by every uniffi_qchat_fn_method_qclient function is released
     * here, so no further client methods may be called with it after this returns.
     */
    external fun uniffi_qchat_fn_free_qclient(handle: Long, uniffi_out_err: UniffiRustCallStatus)

    /**
     * The local and remote values are both plain buffers of the same type, so swapping the two
     * arguments still compiles. Only their order tells the native side which is which.
     */
    external fun uniffi_qchat_fn_func_call_verification_code(local: RustBuffer.ByValue, remote: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * Decoding takes a serialized message buffer and hands back a new buffer. Once read, the
     * result is the caller's to release with ffi_qchat_rustbuffer_free.
     */
    external fun uniffi_qchat_fn_func_decode_call_message(message: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * The encode_call functions identify a call by a Long callId. Text such as the SDP crosses
     * separately as a buffer.
     */
    external fun uniffi_qchat_fn_func_encode_call_answer(callId: Long, sdp: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_func_encode_call_busy(callId: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_func_encode_call_hangup(callId: Long, reason: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * The video flag crosses as a single Byte, the usual lowered form of a Boolean in these
     * signatures.
     */
    external fun uniffi_qchat_fn_func_encode_call_offer(callId: Long, video: Byte, sdp: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * answer and video are adjacent Byte flags of the same type, so exchanging them compiles
     * silently. Only the argument order distinguishes them.
     */
    external fun uniffi_qchat_fn_func_encode_call_renegotiate(callId: Long, answer: Byte, video: Byte, sdp: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_func_encode_ice_candidates(callId: Long, candidates: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * durationMs is a 32-bit Int, so the longest value it can carry is 2_147_483_647 ms, about 596
     * hours. A Long duration narrowed with toInt() wraps instead of clamping: 3_000_000_000 ms
     * becomes -1_294_967_296.
     */
    external fun uniffi_qchat_fn_func_format_voice_duration(durationMs: Int, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * The yes/no answer comes back as a Byte, which the caller turns into a Boolean. The text
     * buffer passed in is not returned.
     */
    external fun uniffi_qchat_fn_func_is_group_link(text: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Byte

    external fun uniffi_qchat_fn_func_is_valid_sticker_id(id: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Byte

    external fun uniffi_qchat_fn_func_normalize_username(username: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * Takes no input and returns a newly filled buffer on each call. Every result therefore needs
     * its own release.
     */
    external fun uniffi_qchat_fn_func_reaction_emoji(uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * The result is a Long derived from three inputs: the context buffer, the Int leaf and the
     * Long epoch.
     */
    external fun uniffi_qchat_fn_func_sframe_kid(context: RustBuffer.ByValue, leaf: Int, epoch: Long, uniffi_out_err: UniffiRustCallStatus): Long

    /**
     * Returns a bare Int with no input. A caller sizing an output area can add it to a frame
     * length.
     */
    external fun uniffi_qchat_fn_func_sframe_max_overhead(uniffi_out_err: UniffiRustCallStatus): Int

    /**
     * Takes a frame buffer and answers with an Int count rather than a new buffer, so nothing
     * comes back that needs freeing.
     */
    external fun uniffi_qchat_fn_func_sframe_vp8_clear_bytes(frame: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Int

    /**
     * The vtable Structure passed here must stay strongly reachable for as long as the library may
     * call through it. JNA releases a Structure's native memory and its callbacks once the Java
     * object is collected.
     */
    external fun uniffi_qchat_fn_init_callback_vtable_backuplistener(vtable: UniffiVTableCallbackInterfaceBackupListener)

    external fun uniffi_qchat_fn_init_callback_vtable_eventlistener(vtable: UniffiVTableCallbackInterfaceEventListener)

    external fun uniffi_qchat_fn_init_callback_vtable_groupcallmedia(vtable: UniffiVTableCallbackInterfaceGroupCallMedia)

    /**
     * Progress arrives as a phase buffer plus two Long counters. When total is 0, a Double ratio
     * of done over total is NaN (0 over 0), so a percentage derived from these must check total
     * first.
     */
    external fun uniffi_qchat_fn_method_backuplistener_on_progress(ptr: Long, phase: RustBuffer.ByValue, done: Long, total: Long, uniffi_out_err: UniffiRustCallStatus)

    /**
     * Delivers one event as a serialized buffer to the listener identified by ptr.
     */
    external fun uniffi_qchat_fn_method_eventlistener_on_event(ptr: Long, event: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)

    external fun uniffi_qchat_fn_method_groupcallframecrypto_clear(ptr: Long, uniffi_out_err: UniffiRustCallStatus)

    /**
     * decrypt takes the vp8 flag and the frame but no context buffer, while encrypt below puts a
     * context buffer before the flag. The two signatures are not mirror images.
     */
    external fun uniffi_qchat_fn_method_groupcallframecrypto_decrypt(ptr: Long, vp8: Byte, frame: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_method_groupcallframecrypto_encrypt(ptr: Long, context: RustBuffer.ByValue, vp8: Byte, frame: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_method_groupcallframecrypto_native_handle(ptr: Long, uniffi_out_err: UniffiRustCallStatus): Long

    /**
     * Keys cross as one serialized buffer and are applied to the frame-crypto object behind ptr.
     */
    external fun uniffi_qchat_fn_method_groupcallframecrypto_set_keys(ptr: Long, keys: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)

    external fun uniffi_qchat_fn_method_groupcallframecrypto_stats(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * join is a serialized buffer, and success or failure is reported only through the status
     * slot.
     */
    external fun uniffi_qchat_fn_method_groupcallmedia_connect(ptr: Long, join: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)

    /**
     * Group call ids cross as buffers here and in the qclient group-call functions, unlike the
     * Long callId of the encode_call functions. The two id forms are not interchangeable.
     */
    external fun uniffi_qchat_fn_method_groupcallmedia_disconnect(ptr: Long, callId: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)

    external fun uniffi_qchat_fn_method_groupcallmedia_set_keys(ptr: Long, keys: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)

    /**
     * Has no status slot and returns a Long. That Long is a future handle, not a result, and must
     * be driven with the rust_future functions.
     */
    external fun uniffi_qchat_fn_method_linkrequest_complete(ptr: Long, platform: RustBuffer.ByValue, ): Long

    /**
     * Unlike complete just above, this is synchronous: it returns its buffer at once, with errors
     * in the status slot.
     */
    external fun uniffi_qchat_fn_method_linkrequest_qr(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * The first of the asynchronous client calls. The returned Long is a future handle, and its
     * outcome, including any error, only appears when the matching complete function is called.
     */
    external fun uniffi_qchat_fn_method_qclient_accept(ptr: Long, peer: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_accept_identity_change(ptr: Long, peer: RustBuffer.ByValue, ): Long

    /**
     * A synchronous read, so it can be called without polling. Its buffer result must still be
     * released after decoding.
     */
    external fun uniffi_qchat_fn_method_qclient_account(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_method_qclient_add_group_members(ptr: Long, groupId: RustBuffer.ByValue, accounts: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_answer_join_request(ptr: Long, groupId: RustBuffer.ByValue, account: RustBuffer.ByValue, approve: Byte, ): Long

    /**
     * The listener crosses as a buffer here. uniffi_qchat_fn_method_qclient_start takes its
     * listener as a Long handle, so the two listener parameters are built differently.
     */
    external fun uniffi_qchat_fn_method_qclient_backup_now(ptr: Long, target: RustBuffer.ByValue, settings: RustBuffer.ByValue, listener: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_backup_status(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_method_qclient_begin_link(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_blocked_contacts(ptr: Long, ): Long

    /**
     * limit is a 32-bit Int passed straight through. Its range and meaning are settled on the
     * native side.
     */
    external fun uniffi_qchat_fn_method_qclient_call_history(ptr: Long, limit: Int, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_method_qclient_call_log(ptr: Long, peer: RustBuffer.ByValue, limit: Int, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * Cancelling a backup is a synchronous call that reports only through the status slot.
     * cancel_history just below returns a future handle instead.
     */
    external fun uniffi_qchat_fn_method_qclient_cancel_backup(ptr: Long, uniffi_out_err: UniffiRustCallStatus)

    external fun uniffi_qchat_fn_method_qclient_cancel_history(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_chat_list(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_check_verification_qr(ptr: Long, peer: RustBuffer.ByValue, scanned: RustBuffer.ByValue, ): Long

    /**
     * Messages are addressed by a Long messageId, the same form used by the edit, delete, forward,
     * react and view-once calls.
     */
    external fun uniffi_qchat_fn_method_qclient_close_view_once(ptr: Long, messageId: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_confirm_username(ptr: Long, username: RustBuffer.ByValue, ): Long

    /**
     * Synchronous, so the current state can be read without waiting on a future. Errors appear
     * only in the status slot.
     */
    external fun uniffi_qchat_fn_method_qclient_connection_state(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_method_qclient_contact(ptr: Long, peer: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_conversation_messages(ptr: Long, conversation: RustBuffer.ByValue, limit: Int, ): Long

    external fun uniffi_qchat_fn_method_qclient_conversations(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_create_account(ptr: Long, username: RustBuffer.ByValue, licenseKey: RustBuffer.ByValue, platform: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_create_group(ptr: Long, group: RustBuffer.ByValue, ): Long

    /**
     * ttlSecs is an Int, capping the lifetime at 2_147_483_647 seconds, roughly 68 years.
     * notifyOnRead is a Byte flag, and the password crosses as its own buffer.
     */
    external fun uniffi_qchat_fn_method_qclient_create_private_note(ptr: Long, text: RustBuffer.ByValue, ttlSecs: Int, password: RustBuffer.ByValue, notifyOnRead: Byte, ): Long

    external fun uniffi_qchat_fn_method_qclient_decline_group_call(ptr: Long, groupId: RustBuffer.ByValue, callId: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_delete_account(ptr: Long, ): Long

    /**
     * Deletion of a call-history entry is synchronous and keyed by a buffer id.
     * delete_private_note below takes a buffer id too, but returns a future handle.
     */
    external fun uniffi_qchat_fn_method_qclient_delete_call_history(ptr: Long, id: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)

    external fun uniffi_qchat_fn_method_qclient_delete_chat(ptr: Long, peer: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_delete_for_everyone(ptr: Long, messageId: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_delete_for_me(ptr: Long, messageId: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_delete_private_note(ptr: Long, id: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_delete_push_token(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_delete_server_backup(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_device_allowance(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_devices(ptr: Long, ): Long

    /**
     * Attachments are addressed by a Long attachmentId. mark_voice_played uses the same id form.
     */
    external fun uniffi_qchat_fn_method_qclient_download_attachment(ptr: Long, attachmentId: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_edit_group_info(ptr: Long, groupId: RustBuffer.ByValue, title: RustBuffer.ByValue, description: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_edit_message(ptr: Long, messageId: Long, body: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_estimate_history(ptr: Long, options: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_forward_message(ptr: Long, messageId: Long, peers: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_forward_message_to(ptr: Long, messageId: Long, to: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_group(ptr: Long, groupId: RustBuffer.ByValue, ): Long

    /**
     * Unlike most group calls on the client, this history read is synchronous and returns a buffer
     * directly.
     */
    external fun uniffi_qchat_fn_method_qclient_group_call_history(ptr: Long, groupId: RustBuffer.ByValue, limit: Int, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_method_qclient_group_call_keys(ptr: Long, callId: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_group_call_media_report(ptr: Long, callId: RustBuffer.ByValue, report: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_group_call_participants(ptr: Long, callId: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_group_calls(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_group_invite_link(ptr: Long, groupId: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_group_join_requests(ptr: Long, groupId: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_group_receipts(ptr: Long, messageId: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_groups(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_inspect_backup(ptr: Long, source: RustBuffer.ByValue, unlock: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_join_group_call(ptr: Long, groupId: RustBuffer.ByValue, callId: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_join_request_status(ptr: Long, url: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_kt_check_now(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_kt_contact(ptr: Long, peer: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * kt_dismiss and kt_evidence take the same Long id. kt_dismiss returns nothing beyond the
     * status slot.
     */
    external fun uniffi_qchat_fn_method_qclient_kt_dismiss(ptr: Long, id: Long, uniffi_out_err: UniffiRustCallStatus)

    external fun uniffi_qchat_fn_method_qclient_kt_evidence(ptr: Long, id: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_method_qclient_kt_status(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_method_qclient_leave_group(ptr: Long, groupId: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_leave_group_call(ptr: Long, callId: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_license(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_link_device(ptr: Long, qr: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_link_device_with(ptr: Long, qr: RustBuffer.ByValue, history: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_lookup_username(ptr: Long, username: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_mark_conversation_read(ptr: Long, conversation: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_mark_read(ptr: Long, peer: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_mark_voice_played(ptr: Long, attachmentId: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_messages(ptr: Long, peer: RustBuffer.ByValue, limit: Int, ): Long

    /**
     * A synchronous profile read. set_profile further down is asynchronous, so a read straight
     * after starting a set may not see the change until that future has completed.
     */
    external fun uniffi_qchat_fn_method_qclient_my_profile(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_method_qclient_open_view_once(ptr: Long, messageId: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_preview_group_link(ptr: Long, url: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_privacy(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_private_notes(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_method_qclient_profiles(ptr: Long, accounts: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_react(ptr: Long, messageId: Long, emoji: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_readd_group_member(ptr: Long, groupId: RustBuffer.ByValue, account: RustBuffer.ByValue, ): Long

    /**
     * reconnect and reconnect_if_dead are both synchronous and return only status. Which one acts
     * in a given state is decided natively.
     */
    external fun uniffi_qchat_fn_method_qclient_reconnect(ptr: Long, uniffi_out_err: UniffiRustCallStatus)

    external fun uniffi_qchat_fn_method_qclient_reconnect_if_dead(ptr: Long, uniffi_out_err: UniffiRustCallStatus)

    /**
     * Returns a Long through the status-checked path. Unlike the Long of the status-less methods,
     * this is a plain result value, not a future handle to poll.
     */
    external fun uniffi_qchat_fn_method_qclient_record_call(ptr: Long, entry: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long

    external fun uniffi_qchat_fn_method_qclient_recover_account(ptr: Long, username: RustBuffer.ByValue, recoveryWords: RustBuffer.ByValue, pin: RustBuffer.ByValue, platform: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_redeem_license(ptr: Long, licenseKey: RustBuffer.ByValue, ): Long

    /**
     * deviceNo is a 16-bit Short, so only -32_768 to 32_767 fit. A device number of 40_000
     * narrowed with toShort() arrives as -25_536. send_history uses the same Short form.
     */
    external fun uniffi_qchat_fn_method_qclient_remove_device(ptr: Long, deviceNo: Short, ): Long

    external fun uniffi_qchat_fn_method_qclient_remove_group_members(ptr: Long, groupId: RustBuffer.ByValue, accounts: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_rename_this_device(ptr: Long, name: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_repair_group(ptr: Long, groupId: RustBuffer.ByValue, drop: RustBuffer.ByValue, ): Long

    /**
     * Eight arguments: two Byte flags, includeLastMessages and alsoBlock, sit among six buffers.
     * Several buffers are adjacent and share a type, so their order is the only thing keeping
     * peer, reason, comment, groupId and upToSentAt apart.
     */
    external fun uniffi_qchat_fn_method_qclient_report(ptr: Long, peer: RustBuffer.ByValue, reason: RustBuffer.ByValue, comment: RustBuffer.ByValue, includeLastMessages: Byte, groupId: RustBuffer.ByValue, upToSentAt: RustBuffer.ByValue, alsoBlock: Byte, ): Long

    external fun uniffi_qchat_fn_method_qclient_report_group(ptr: Long, groupId: RustBuffer.ByValue, reason: RustBuffer.ByValue, comment: RustBuffer.ByValue, includeLastMessages: Byte, ): Long

    external fun uniffi_qchat_fn_method_qclient_report_username(ptr: Long, username: RustBuffer.ByValue, reason: RustBuffer.ByValue, comment: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_request_history(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_request_to_join_group(ptr: Long, url: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_reset_group_invite_link(ptr: Long, groupId: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_respond_group_request(ptr: Long, groupId: RustBuffer.ByValue, action: RustBuffer.ByValue, ): Long

    /**
     * replace is a Byte flag placed between the unlock buffer and the listener buffer.
     * restore_backup_media below has the same arguments except replace.
     */
    external fun uniffi_qchat_fn_method_qclient_restore_backup(ptr: Long, source: RustBuffer.ByValue, unlock: RustBuffer.ByValue, replace: Byte, listener: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_restore_backup_media(ptr: Long, source: RustBuffer.ByValue, unlock: RustBuffer.ByValue, listener: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_retry_pending_members(ptr: Long, groupId: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_safety_number(ptr: Long, peer: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_send_call(ptr: Long, peer: RustBuffer.ByValue, message: RustBuffer.ByValue, ): Long

    /**
     * The send_files pair differ only in the first argument, peer versus conversation. Both take
     * files, caption and replyTo as buffers and viewOnce as a Byte.
     */
    external fun uniffi_qchat_fn_method_qclient_send_files(ptr: Long, peer: RustBuffer.ByValue, files: RustBuffer.ByValue, caption: RustBuffer.ByValue, replyTo: RustBuffer.ByValue, viewOnce: Byte, ): Long

    external fun uniffi_qchat_fn_method_qclient_send_files_to(ptr: Long, conversation: RustBuffer.ByValue, files: RustBuffer.ByValue, caption: RustBuffer.ByValue, replyTo: RustBuffer.ByValue, viewOnce: Byte, ): Long

    external fun uniffi_qchat_fn_method_qclient_send_history(ptr: Long, deviceNo: Short, options: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_send_sticker(ptr: Long, peer: RustBuffer.ByValue, packId: RustBuffer.ByValue, stickerId: RustBuffer.ByValue, emoji: RustBuffer.ByValue, replyTo: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_send_sticker_to(ptr: Long, conversation: RustBuffer.ByValue, packId: RustBuffer.ByValue, stickerId: RustBuffer.ByValue, emoji: RustBuffer.ByValue, replyTo: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_send_text(ptr: Long, peer: RustBuffer.ByValue, body: RustBuffer.ByValue, replyTo: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_send_text_to(ptr: Long, conversation: RustBuffer.ByValue, body: RustBuffer.ByValue, replyTo: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_set_blocked(ptr: Long, peer: RustBuffer.ByValue, blocked: Byte, ): Long

    external fun uniffi_qchat_fn_method_qclient_set_chat_state(ptr: Long, conversation: RustBuffer.ByValue, state: RustBuffer.ByValue, ): Long

    /**
     * untilMs is a full Long, so millisecond timestamps fit without narrowing. set_muted uses the
     * same form.
     */
    external fun uniffi_qchat_fn_method_qclient_set_conversation_muted(ptr: Long, conversation: RustBuffer.ByValue, untilMs: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_set_conversation_typing(ptr: Long, conversation: RustBuffer.ByValue, started: Byte, ): Long

    /**
     * seconds is an Int, so a timer of more than 2_147_483_647 seconds cannot be expressed.
     */
    external fun uniffi_qchat_fn_method_qclient_set_expire_timer(ptr: Long, peer: RustBuffer.ByValue, seconds: Int, ): Long

    external fun uniffi_qchat_fn_method_qclient_set_group_admin(ptr: Long, groupId: RustBuffer.ByValue, account: RustBuffer.ByValue, admin: Byte, ): Long

    external fun uniffi_qchat_fn_method_qclient_set_group_call_media(ptr: Long, media: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_set_group_expire_timer(ptr: Long, groupId: RustBuffer.ByValue, seconds: Int, ): Long

    external fun uniffi_qchat_fn_method_qclient_set_group_invite_link(ptr: Long, groupId: RustBuffer.ByValue, on: Byte, ): Long

    external fun uniffi_qchat_fn_method_qclient_set_group_photo(ptr: Long, groupId: RustBuffer.ByValue, photoPath: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_set_group_settings(ptr: Long, groupId: RustBuffer.ByValue, settings: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_set_muted(ptr: Long, peer: RustBuffer.ByValue, untilMs: Long, ): Long

    /**
     * readReceipts and typingIndicators are adjacent Byte flags, so exchanging them compiles.
     * Their order alone carries the meaning.
     */
    external fun uniffi_qchat_fn_method_qclient_set_privacy(ptr: Long, readReceipts: Byte, typingIndicators: Byte, ): Long

    /**
     * removeAvatar is a separate flag next to the avatarPath buffer, so the path and the flag
     * reach the native side together.
     */
    external fun uniffi_qchat_fn_method_qclient_set_profile(ptr: Long, name: RustBuffer.ByValue, avatarPath: RustBuffer.ByValue, removeAvatar: Byte, ): Long

    external fun uniffi_qchat_fn_method_qclient_set_push_token(ptr: Long, kind: RustBuffer.ByValue, token: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_set_recovery_pin(ptr: Long, pin: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_set_synced_settings(ptr: Long, settings: RustBuffer.ByValue, ): Long

    external fun uniffi_qchat_fn_method_qclient_set_typing(ptr: Long, peer: RustBuffer.ByValue, started: Byte, ): Long

    external fun uniffi_qchat_fn_method_qclient_set_verified(ptr: Long, peer: RustBuffer.ByValue, verified: Byte, ): Long

    external fun uniffi_qchat_fn_method_qclient_signup_config(ptr: Long, ): Long

    /**
     * Synchronous, with the listener passed as a Long handle. That handle is a different form from
     * the buffer listeners of the backup and restore calls.
     */
    external fun uniffi_qchat_fn_method_qclient_start(ptr: Long, listener: Long, uniffi_out_err: UniffiRustCallStatus)

    external fun uniffi_qchat_fn_method_qclient_start_group_call(ptr: Long, groupId: RustBuffer.ByValue, video: Byte, ring: Byte, ): Long

    /**
     * Synchronous counterpart to start, reporting only through the status slot.
     */
    external fun uniffi_qchat_fn_method_qclient_stop(ptr: Long, uniffi_out_err: UniffiRustCallStatus)

    external fun uniffi_qchat_fn_method_qclient_sync_groups(ptr: Long, ): Long

    /**
     * timeoutMs is an Int, so the longest wait it can express is 2_147_483_647 ms, about 24.8
     * days.
     */
    external fun uniffi_qchat_fn_method_qclient_sync_now(ptr: Long, timeoutMs: Int, ): Long

    external fun uniffi_qchat_fn_method_qclient_synced_settings(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_tier_catalog(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_method_qclient_tier_style(ptr: Long, tier: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_method_qclient_turn_credentials(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_unlink_this_device(ptr: Long, ): Long

    external fun uniffi_qchat_fn_method_qclient_use_recovery_words_for_backup(ptr: Long, words: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)

    external fun uniffi_qchat_fn_method_qclient_use_separate_backup_code(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_qchat_fn_method_qclient_username(ptr: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * size is a Long. The new buffer is owned by the caller until it is passed into a call or
     * released with ffi_qchat_rustbuffer_free.
     */
    external fun ffi_qchat_rustbuffer_alloc(size: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * Makes a native buffer from a by-value ForeignBytes description of memory on the Kotlin side.
     */
    external fun ffi_qchat_rustbuffer_from_bytes(bytes: ForeignBytes.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * Releases a buffer that a call has returned. A buffer already handed to a native call as an
     * argument is not released here.
     */
    external fun ffi_qchat_rustbuffer_free(buf: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)

    /**
     * Grows a buffer by additional bytes. The caller continues with the returned buffer, because
     * the one passed in may no longer describe valid storage.
     */
    external fun ffi_qchat_rustbuffer_reserve(buf: RustBuffer.ByValue, additional: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * Poll asks the future behind handle to make progress and to call callback with callbackData
     * when it can advance. The callback object must stay strongly reachable until that happens, or
     * JNA may free its native stub.
     */
    external fun ffi_qchat_rust_future_poll_u8(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)

    /**
     * Cancel abandons a pending future. The handle still has to go through the free function
     * afterwards.
     */
    external fun ffi_qchat_rust_future_cancel_u8(handle: Long)

    /**
     * Free ends the handle's life. It follows complete, or cancel, exactly once, and the handle
     * must not be used after it.
     */
    external fun ffi_qchat_rust_future_free_u8(handle: Long)

    /**
     * Complete is called once polling reports readiness, and it yields the result with errors in
     * the status slot. The u8 variant returns its value widened into an Int.
     */
    external fun ffi_qchat_rust_future_complete_u8(handle: Long, uniffi_out_err: UniffiRustCallStatus): Int

    external fun ffi_qchat_rust_future_poll_i8(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)

    external fun ffi_qchat_rust_future_cancel_i8(handle: Long)

    external fun ffi_qchat_rust_future_free_i8(handle: Long)

    /**
     * The signed 8-bit variant returns a Byte, so the full -128 to 127 range arrives without
     * conversion.
     */
    external fun ffi_qchat_rust_future_complete_i8(handle: Long, uniffi_out_err: UniffiRustCallStatus): Byte

    external fun ffi_qchat_rust_future_poll_u16(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)

    external fun ffi_qchat_rust_future_cancel_u16(handle: Long)

    external fun ffi_qchat_rust_future_free_u16(handle: Long)

    external fun ffi_qchat_rust_future_complete_u16(handle: Long, uniffi_out_err: UniffiRustCallStatus): Int

    external fun ffi_qchat_rust_future_poll_i16(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)

    external fun ffi_qchat_rust_future_cancel_i16(handle: Long)

    external fun ffi_qchat_rust_future_free_i16(handle: Long)

    external fun ffi_qchat_rust_future_complete_i16(handle: Long, uniffi_out_err: UniffiRustCallStatus): Short

    external fun ffi_qchat_rust_future_poll_u32(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)

    external fun ffi_qchat_rust_future_cancel_u32(handle: Long)

    external fun ffi_qchat_rust_future_free_u32(handle: Long)

    /**
     * The u32 result lands in a signed Int, so a native 4_294_967_295 reads as -1 unless the
     * caller converts it with toUInt().
     */
    external fun ffi_qchat_rust_future_complete_u32(handle: Long, uniffi_out_err: UniffiRustCallStatus): Int

    external fun ffi_qchat_rust_future_poll_i32(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)

    external fun ffi_qchat_rust_future_cancel_i32(handle: Long)

    external fun ffi_qchat_rust_future_free_i32(handle: Long)

    external fun ffi_qchat_rust_future_complete_i32(handle: Long, uniffi_out_err: UniffiRustCallStatus): Int

    external fun ffi_qchat_rust_future_poll_u64(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)

    external fun ffi_qchat_rust_future_cancel_u64(handle: Long)

    external fun ffi_qchat_rust_future_free_u64(handle: Long)

    /**
     * The u64 result is carried in a signed Long, so values from 2^63 upward read as negative.
     * 2^63 itself arrives as Long.MIN_VALUE.
     */
    external fun ffi_qchat_rust_future_complete_u64(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long

    external fun ffi_qchat_rust_future_poll_i64(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)

    external fun ffi_qchat_rust_future_cancel_i64(handle: Long)

    external fun ffi_qchat_rust_future_free_i64(handle: Long)

    external fun ffi_qchat_rust_future_complete_i64(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long

    external fun ffi_qchat_rust_future_poll_f32(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)

    external fun ffi_qchat_rust_future_cancel_f32(handle: Long)

    external fun ffi_qchat_rust_future_free_f32(handle: Long)

    /**
     * Floating-point results come back as the JVM Float or Double of the same width. No conversion
     * is needed.
     */
    external fun ffi_qchat_rust_future_complete_f32(handle: Long, uniffi_out_err: UniffiRustCallStatus): Float

    external fun ffi_qchat_rust_future_poll_f64(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)

    external fun ffi_qchat_rust_future_cancel_f64(handle: Long)

    external fun ffi_qchat_rust_future_free_f64(handle: Long)

    external fun ffi_qchat_rust_future_complete_f64(handle: Long, uniffi_out_err: UniffiRustCallStatus): Double

    external fun ffi_qchat_rust_future_poll_rust_buffer(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)

    external fun ffi_qchat_rust_future_cancel_rust_buffer(handle: Long)

    external fun ffi_qchat_rust_future_free_rust_buffer(handle: Long)

    /**
     * The buffer returned by complete belongs to the caller, who releases it with
     * ffi_qchat_rustbuffer_free after decoding, separately from freeing the future.
     */
    external fun ffi_qchat_rust_future_complete_rust_buffer(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    external fun ffi_qchat_rust_future_poll_void(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)

    external fun ffi_qchat_rust_future_cancel_void(handle: Long)

    external fun ffi_qchat_rust_future_free_void(handle: Long)

    /**
     * Void futures report only through the status slot, so checking that slot is the only way to
     * learn whether the work failed.
     */
    external fun ffi_qchat_rust_future_complete_void(handle: Long, uniffi_out_err: UniffiRustCallStatus)

    // Bind the native library, then register the callback interface vtables with it
    init {
        // Binds every external function of this class to the library by name. Any external call
        // made before this line would fail with UnsatisfiedLinkError, which is why it comes first.
        Native.register(UniffiLib::class.java, findLibraryName("qchat"))
        // Registration is given this already bound object, so any vtable setup it performs can
        // reach the init_callback_vtable functions declared above.
        uniffiCallbackInterfaceBackupListener.register(this)
        uniffiCallbackInterfaceEventListener.register(this)
        uniffiCallbackInterfaceGroupCallMedia.register(this)
    }
}
