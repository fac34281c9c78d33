/*
 * Binds a set of external functions to the native library and, while the object is initialized,
 * checks the library against these bindings before anything else relies on it. The init block is
 * the only Kotlin code that runs: register, then the contract version check, then the checksum
 * check, the last two each taking this object. Every other member is an external declaration with
 * no Kotlin body, which JNA ties to the library symbol of the same name. The JVM runs an object's
 * initializer once, so if init throws, later touches of the object fail too and nothing retries
 * the load.
 */
package im.qchat.core

import com.sun.jna.Native

/**
 * The view of the native library that only answers the load-time checks: the contract version
 * and one checksum per exported function, method and constructor. Touching this object binds
 * the library and runs both checks before UniffiLib is used.
 */
internal object IntegrityCheckingUniffiLib {
    /**
     * Runs on first access to the object, and any exception thrown here reaches that caller
     * wrapped in ExceptionInInitializerError.
     */
    init {
        // Must come first: until register binds them, calling any external function here throws
        // UnsatisfiedLinkError. The library name is whatever findLibraryName returns for qchat.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName("qchat"))
        // The contract version is checked before the checksums, so a library built for another
        // contract is turned away before its single functions are compared.
        uniffiCheckContractApiVersion(this)
        // Gets this object so it can call the checksum functions declared below.
        uniffiCheckApiChecksums(this)
    }

    // Touching this object runs its initializer, which loads the library and checks it.
    internal fun ensureInitialized() {
    }

    /**
     * JNA matches each of these by its Kotlin name, so the name must equal the exported symbol
     * exactly, and a rename on either side makes register fail. The checksum_func_ group here
     * covers the library's top-level functions, which carry no object name in the symbol.
     */
    external fun uniffi_qchat_checksum_func_format_voice_duration(): Short

    /**
     * JNA returns the 16 bits as a signed Short, so a value with the top bit set reads as negative
     * here.
     */
    external fun uniffi_qchat_checksum_func_is_valid_sticker_id(): Short

    external fun uniffi_qchat_checksum_func_normalize_username(): Short

    external fun uniffi_qchat_checksum_func_reaction_emoji(): Short

    external fun uniffi_qchat_checksum_func_call_verification_code(): Short

    external fun uniffi_qchat_checksum_func_decode_call_message(): Short

    external fun uniffi_qchat_checksum_func_encode_call_answer(): Short

    external fun uniffi_qchat_checksum_func_encode_call_busy(): Short

    external fun uniffi_qchat_checksum_func_encode_call_hangup(): Short

    external fun uniffi_qchat_checksum_func_encode_call_offer(): Short

    external fun uniffi_qchat_checksum_func_encode_call_renegotiate(): Short

    external fun uniffi_qchat_checksum_func_encode_ice_candidates(): Short

    external fun uniffi_qchat_checksum_func_sframe_max_overhead(): Short

    external fun uniffi_qchat_checksum_func_sframe_kid(): Short

    external fun uniffi_qchat_checksum_func_sframe_vp8_clear_bytes(): Short

    external fun uniffi_qchat_checksum_func_is_group_link(): Short

    /**
     * Checksum for the on_event method of eventlistener, the interface whose Kotlin objects
     * FfiConverterTypeEventListener hands to native code as handles.
     */
    external fun uniffi_qchat_checksum_method_eventlistener_on_event(): Short

    /**
     * The linkrequest methods complete and qr get their own checksums, separate from those of
     * qclient.
     */
    external fun uniffi_qchat_checksum_method_linkrequest_complete(): Short

    external fun uniffi_qchat_checksum_method_linkrequest_qr(): Short

    /**
     * The qclient method checksums run from here to report_username; since JNA binds by name, the
     * order of these declarations has no effect on binding or checking.
     */
    external fun uniffi_qchat_checksum_method_qclient_accept(): Short

    external fun uniffi_qchat_checksum_method_qclient_accept_identity_change(): Short

    external fun uniffi_qchat_checksum_method_qclient_account(): Short

    external fun uniffi_qchat_checksum_method_qclient_begin_link(): Short

    external fun uniffi_qchat_checksum_method_qclient_blocked_contacts(): Short

    external fun uniffi_qchat_checksum_method_qclient_check_verification_qr(): Short

    external fun uniffi_qchat_checksum_method_qclient_close_view_once(): Short

    external fun uniffi_qchat_checksum_method_qclient_confirm_username(): Short

    external fun uniffi_qchat_checksum_method_qclient_connection_state(): Short

    external fun uniffi_qchat_checksum_method_qclient_contact(): Short

    external fun uniffi_qchat_checksum_method_qclient_conversations(): Short

    external fun uniffi_qchat_checksum_method_qclient_create_account(): Short

    external fun uniffi_qchat_checksum_method_qclient_delete_account(): Short

    external fun uniffi_qchat_checksum_method_qclient_delete_chat(): Short

    external fun uniffi_qchat_checksum_method_qclient_delete_for_everyone(): Short

    external fun uniffi_qchat_checksum_method_qclient_delete_for_me(): Short

    external fun uniffi_qchat_checksum_method_qclient_delete_push_token(): Short

    external fun uniffi_qchat_checksum_method_qclient_devices(): Short

    external fun uniffi_qchat_checksum_method_qclient_download_attachment(): Short

    external fun uniffi_qchat_checksum_method_qclient_edit_message(): Short

    external fun uniffi_qchat_checksum_method_qclient_forward_message(): Short

    external fun uniffi_qchat_checksum_method_qclient_license(): Short

    external fun uniffi_qchat_checksum_method_qclient_link_device(): Short

    external fun uniffi_qchat_checksum_method_qclient_lookup_username(): Short

    external fun uniffi_qchat_checksum_method_qclient_mark_read(): Short

    external fun uniffi_qchat_checksum_method_qclient_mark_voice_played(): Short

    external fun uniffi_qchat_checksum_method_qclient_messages(): Short

    external fun uniffi_qchat_checksum_method_qclient_my_profile(): Short

    external fun uniffi_qchat_checksum_method_qclient_open_view_once(): Short

    external fun uniffi_qchat_checksum_method_qclient_privacy(): Short

    external fun uniffi_qchat_checksum_method_qclient_react(): Short

    external fun uniffi_qchat_checksum_method_qclient_reconnect(): Short

    external fun uniffi_qchat_checksum_method_qclient_reconnect_if_dead(): Short

    external fun uniffi_qchat_checksum_method_qclient_recover_account(): Short

    external fun uniffi_qchat_checksum_method_qclient_redeem_license(): Short

    external fun uniffi_qchat_checksum_method_qclient_remove_device(): Short

    external fun uniffi_qchat_checksum_method_qclient_safety_number(): Short

    external fun uniffi_qchat_checksum_method_qclient_send_files(): Short

    external fun uniffi_qchat_checksum_method_qclient_send_sticker(): Short

    external fun uniffi_qchat_checksum_method_qclient_send_text(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_blocked(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_expire_timer(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_muted(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_privacy(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_profile(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_push_token(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_recovery_pin(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_typing(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_verified(): Short

    external fun uniffi_qchat_checksum_method_qclient_signup_config(): Short

    external fun uniffi_qchat_checksum_method_qclient_start(): Short

    external fun uniffi_qchat_checksum_method_qclient_stop(): Short

    external fun uniffi_qchat_checksum_method_qclient_sync_now(): Short

    external fun uniffi_qchat_checksum_method_qclient_tier_catalog(): Short

    external fun uniffi_qchat_checksum_method_qclient_tier_style(): Short

    external fun uniffi_qchat_checksum_method_qclient_turn_credentials(): Short

    external fun uniffi_qchat_checksum_method_qclient_username(): Short

    external fun uniffi_qchat_checksum_method_qclient_backup_now(): Short

    external fun uniffi_qchat_checksum_method_qclient_backup_status(): Short

    external fun uniffi_qchat_checksum_method_qclient_cancel_backup(): Short

    external fun uniffi_qchat_checksum_method_qclient_delete_server_backup(): Short

    external fun uniffi_qchat_checksum_method_qclient_inspect_backup(): Short

    external fun uniffi_qchat_checksum_method_qclient_restore_backup(): Short

    external fun uniffi_qchat_checksum_method_qclient_restore_backup_media(): Short

    external fun uniffi_qchat_checksum_method_qclient_use_recovery_words_for_backup(): Short

    external fun uniffi_qchat_checksum_method_qclient_use_separate_backup_code(): Short

    external fun uniffi_qchat_checksum_method_qclient_call_history(): Short

    external fun uniffi_qchat_checksum_method_qclient_call_log(): Short

    external fun uniffi_qchat_checksum_method_qclient_delete_call_history(): Short

    external fun uniffi_qchat_checksum_method_qclient_record_call(): Short

    external fun uniffi_qchat_checksum_method_qclient_send_call(): Short

    external fun uniffi_qchat_checksum_method_qclient_cancel_history(): Short

    external fun uniffi_qchat_checksum_method_qclient_device_allowance(): Short

    external fun uniffi_qchat_checksum_method_qclient_estimate_history(): Short

    external fun uniffi_qchat_checksum_method_qclient_link_device_with(): Short

    external fun uniffi_qchat_checksum_method_qclient_rename_this_device(): Short

    external fun uniffi_qchat_checksum_method_qclient_request_history(): Short

    external fun uniffi_qchat_checksum_method_qclient_send_history(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_synced_settings(): Short

    external fun uniffi_qchat_checksum_method_qclient_synced_settings(): Short

    external fun uniffi_qchat_checksum_method_qclient_unlink_this_device(): Short

    external fun uniffi_qchat_checksum_method_qclient_decline_group_call(): Short

    external fun uniffi_qchat_checksum_method_qclient_group_call_history(): Short

    external fun uniffi_qchat_checksum_method_qclient_group_call_keys(): Short

    external fun uniffi_qchat_checksum_method_qclient_group_call_media_report(): Short

    external fun uniffi_qchat_checksum_method_qclient_group_call_participants(): Short

    external fun uniffi_qchat_checksum_method_qclient_group_calls(): Short

    external fun uniffi_qchat_checksum_method_qclient_join_group_call(): Short

    external fun uniffi_qchat_checksum_method_qclient_leave_group_call(): Short

    /**
     * set_group_call_media is the qclient method that GroupCallMedia's own comment points to for
     * handing the app's media side to the client.
     */
    external fun uniffi_qchat_checksum_method_qclient_set_group_call_media(): Short

    external fun uniffi_qchat_checksum_method_qclient_start_group_call(): Short

    external fun uniffi_qchat_checksum_method_qclient_add_group_members(): Short

    external fun uniffi_qchat_checksum_method_qclient_answer_join_request(): Short

    external fun uniffi_qchat_checksum_method_qclient_chat_list(): Short

    external fun uniffi_qchat_checksum_method_qclient_conversation_messages(): Short

    external fun uniffi_qchat_checksum_method_qclient_create_group(): Short

    external fun uniffi_qchat_checksum_method_qclient_edit_group_info(): Short

    external fun uniffi_qchat_checksum_method_qclient_forward_message_to(): Short

    external fun uniffi_qchat_checksum_method_qclient_group(): Short

    external fun uniffi_qchat_checksum_method_qclient_group_invite_link(): Short

    external fun uniffi_qchat_checksum_method_qclient_group_join_requests(): Short

    external fun uniffi_qchat_checksum_method_qclient_group_receipts(): Short

    external fun uniffi_qchat_checksum_method_qclient_groups(): Short

    external fun uniffi_qchat_checksum_method_qclient_join_request_status(): Short

    external fun uniffi_qchat_checksum_method_qclient_leave_group(): Short

    external fun uniffi_qchat_checksum_method_qclient_mark_conversation_read(): Short

    external fun uniffi_qchat_checksum_method_qclient_preview_group_link(): Short

    external fun uniffi_qchat_checksum_method_qclient_profiles(): Short

    external fun uniffi_qchat_checksum_method_qclient_readd_group_member(): Short

    external fun uniffi_qchat_checksum_method_qclient_remove_group_members(): Short

    external fun uniffi_qchat_checksum_method_qclient_repair_group(): Short

    external fun uniffi_qchat_checksum_method_qclient_request_to_join_group(): Short

    external fun uniffi_qchat_checksum_method_qclient_reset_group_invite_link(): Short

    external fun uniffi_qchat_checksum_method_qclient_respond_group_request(): Short

    external fun uniffi_qchat_checksum_method_qclient_retry_pending_members(): Short

    external fun uniffi_qchat_checksum_method_qclient_send_files_to(): Short

    external fun uniffi_qchat_checksum_method_qclient_send_sticker_to(): Short

    external fun uniffi_qchat_checksum_method_qclient_send_text_to(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_chat_state(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_conversation_muted(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_conversation_typing(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_group_admin(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_group_expire_timer(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_group_invite_link(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_group_photo(): Short

    external fun uniffi_qchat_checksum_method_qclient_set_group_settings(): Short

    external fun uniffi_qchat_checksum_method_qclient_sync_groups(): Short

    external fun uniffi_qchat_checksum_method_qclient_kt_check_now(): Short

    external fun uniffi_qchat_checksum_method_qclient_kt_contact(): Short

    external fun uniffi_qchat_checksum_method_qclient_kt_dismiss(): Short

    external fun uniffi_qchat_checksum_method_qclient_kt_evidence(): Short

    external fun uniffi_qchat_checksum_method_qclient_kt_status(): Short

    external fun uniffi_qchat_checksum_method_qclient_create_private_note(): Short

    external fun uniffi_qchat_checksum_method_qclient_delete_private_note(): Short

    external fun uniffi_qchat_checksum_method_qclient_private_notes(): Short

    external fun uniffi_qchat_checksum_method_qclient_report(): Short

    external fun uniffi_qchat_checksum_method_qclient_report_group(): Short

    external fun uniffi_qchat_checksum_method_qclient_report_username(): Short

    /**
     * The method checksums from here to the constructors belong to objects other than qclient:
     * backuplistener, groupcallframecrypto and groupcallmedia.
     */
    external fun uniffi_qchat_checksum_method_backuplistener_on_progress(): Short

    external fun uniffi_qchat_checksum_method_groupcallframecrypto_clear(): Short

    external fun uniffi_qchat_checksum_method_groupcallframecrypto_decrypt(): Short

    external fun uniffi_qchat_checksum_method_groupcallframecrypto_encrypt(): Short

    external fun uniffi_qchat_checksum_method_groupcallframecrypto_native_handle(): Short

    external fun uniffi_qchat_checksum_method_groupcallframecrypto_set_keys(): Short

    external fun uniffi_qchat_checksum_method_groupcallframecrypto_stats(): Short

    /**
     * These three pair with the uniffi_qchat_fn_method_groupcallmedia_ functions that
     * GroupCallMediaImpl's connect, setKeys and disconnect call through UniffiLib.
     */
    external fun uniffi_qchat_checksum_method_groupcallmedia_connect(): Short

    external fun uniffi_qchat_checksum_method_groupcallmedia_set_keys(): Short

    external fun uniffi_qchat_checksum_method_groupcallmedia_disconnect(): Short

    /**
     * Constructor checksums exist only for qclient and groupcallframecrypto; the
     * GroupCallMediaImpl constructors take an existing handle or NoHandle rather than calling a
     * native constructor.
     */
    external fun uniffi_qchat_checksum_constructor_qclient_new(): Short

    external fun uniffi_qchat_checksum_constructor_groupcallframecrypto_new(): Short

    /**
     * Unlike the checksums it returns an Int; by the object's own comment it is the contract
     * version that init checks before any checksum.
     */
    external fun ffi_qchat_uniffi_contract_version(): Int
}
