/*
 * Connects Kotlin callers to a native Rust library through one fixed calling pattern. Each public
 * function lowers its Kotlin arguments with an FfiConverter, calls the matching UniffiLib entry
 * point with a fresh UniffiRustCallStatus, checks that status, and lifts the native result back
 * into a Kotlin value. uniffiCheckCallStatus turns any non-success status into an exception,
 * either through the call's error handler or as InternalException. Calls in the other direction,
 * Kotlin code run for a native caller, go through the trait-interface helpers, which record the
 * outcome in a caller-supplied status instead of throwing. Async calls are driven by
 * uniffiRustCallAsync, which parks coroutine continuations in a shared handle map between polls,
 * and the contract version and per-export checksums are compared with the loaded library so a
 * mismatched build fails before use.
 */
package im.qchat.core

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

public const val IDX_CALLBACK_FREE = 0
/**
 * UNIFFI_CALLBACK_SUCCESS, UNIFFI_CALLBACK_ERROR and UNIFFI_CALLBACK_UNEXPECTED_ERROR carry the
 * same numbers 0, 1 and 2 as the Byte call-status codes further down, so a value can move between
 * the Int and Byte forms without any remapping.
 */
public const val UNIFFI_CALLBACK_ERROR = 1
public const val UNIFFI_CALLBACK_SUCCESS = 0
public const val UNIFFI_CALLBACK_UNEXPECTED_ERROR = 2
/**
 * These are the bytes a poll hands back to the coroutine in uniffiRustCallAsync. Its loop ends
 * only on READY, so WAKE, or any other byte, makes it poll the same future once more.
 */
internal const val UNIFFI_RUST_FUTURE_POLL_READY: Byte = 0
internal const val UNIFFI_RUST_FUTURE_POLL_WAKE: Byte = 1
/**
 * These codes are written into UniffiRustCallStatus.code by the trait-interface helpers below.
 * ERROR is used when the thrown exception matches the declared error type and UNEXPECTED_ERROR for
 * anything else. SUCCESS is never written by those helpers: they leave the code as the caller set
 * it.
 */
internal const val UNIFFI_CALL_SUCCESS: Byte = 0
internal const val UNIFFI_CALL_ERROR: Byte = 1
internal const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

// Initial value and increment amount for handles handed out by a handle map.
internal const val UNIFFI_HANDLEMAP_INITIAL = 1L
/**
 * If these are applied as start and step, handles run 1, 3, 5 and so on. They stay odd, so 0 is
 * never handed out as a handle.
 */
internal const val UNIFFI_HANDLEMAP_DELTA = 2L

// Runs a Rust call and throws through the given error handler if it did not succeed.
internal inline fun <U, E : Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U
): U {
    // A new status object per call means a code or error buffer left over from an earlier call
    // cannot be read as this call's outcome.
    val status = UniffiRustCallStatus()
    // The native call fills status as a side effect. Its return value is held back and only handed
    // out once the status has been checked.
    val return_value = callback(status)
    // The check runs after the callback returns. When the status reports failure, the held return
    // value is dropped and the exception from the check propagates in its place.
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

// Check the call status and throw an error if the call wasn't successful.
internal fun <E : Exception> uniffiCheckCallStatus(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus
) {
    // Checks run in a fixed order: success, then declared error, then panic. A code that none of
    // them recognises falls through to the final branch and still throws, so a non-success status
    // never returns normally.
    if (status.isSuccess()) {
        // On success nothing else happens, and the error buffer is not read at all on this path.
        return
    } else if (status.isError()) {
        // The handler decides how the error buffer becomes a typed exception, and whatever it
        // returns is thrown here. A call with a declared error type therefore always reaches its
        // caller as that handler's exception.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic either carries a message in the buffer or leaves it empty.
        if (status.error_buf.len > 0) {
            // With len above 0, the buffer is lifted as a string and becomes the InternalException
            // message. A len of 0 takes the fixed text below instead of lifting the buffer.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: $status.code")
    }
}

// Runs a Rust call that has no declared error type.
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // This path shares the status check of uniffiRustCallWithError, with
    // UniffiNullRustCallStatusErrorHandler passed as the handler. Only the declared-error branch
    // depends on that handler, while a panic still becomes InternalException.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Runs Kotlin code for a native caller and reports the outcome through callStatus rather than by
 * throwing, since a Kotlin exception cannot unwind into Rust frames. Only kotlin.Exception is
 * caught, so an Error thrown by makeCall or writeReturn propagates out of this function.
 */
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        // writeReturn runs inside the try as well, so a failure while storing the result is
        // reported exactly like a failure in makeCall itself.
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // If building the trace itself throws, an empty message is used instead, so a second
        // failure cannot escape the catch block.
        val err = try { e.stackTraceToString() } catch (_: Throwable) { "" }
        // Only the failure path writes the status. On success the code keeps whatever the caller
        // set, so callers must pass in a status that already reads as success.
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        // The stack trace text becomes the status's error buffer, giving the native side a message
        // to go with the code.
        callStatus.error_buf = FfiConverterString.lower(err)
    }
}

/**
 * Works like uniffiTraitInterfaceCall but keeps the declared error type apart from everything
 * else. E must be reified because the check below tests the caught exception against it at run
 * time, which is also why the function is inline.
 */
internal inline fun <T, reified E : Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // An exception of type E, or of a subclass, becomes an ERROR status carrying the buffer
        // from lowerError. Any other Exception becomes UNEXPECTED_ERROR carrying its stack trace
        // text, so the native side can tell the two cases apart.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            // lowerError turns the typed exception into the buffer for this error type, which
            // differs from the plain stack-trace string used for unexpected errors.
            callStatus.error_buf = lowerError(e)
        } else {
            // This uses the same guarded fallback as uniffiTraitInterfaceCall: if the trace cannot
            // be built, an empty message replaces it.
            val err = try { e.stackTraceToString() } catch (_: Throwable) { "" }
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(err)
        }
    }
}

@Synchronized
internal fun findLibraryName(componentName: String): String {
    // For a componentName of qchat, the property read is uniffi.component.qchat.libraryOverride.
    // If it is set, for example with -D on the JVM command line, its value is returned as is.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    // The return inside the let lambda exits findLibraryName directly, so a set property skips the
    // default below.
    libOverride?.let { return it }
    // This default applies when no override property exists, and it is the same name whatever
    // componentName was passed.
    return "qchat"
}

@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 30
    // Get the scaffolding contract version by calling the into the dylib
    val scaffolding_contract_version = lib.ffi_qchat_uniffi_contract_version()
    // Any difference fails, whether the library reports a higher or a lower number. Only the exact
    // value 30 is accepted, with no range of compatible versions.
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Compares one checksum per listed function, method and constructor. This is finer-grained than
 * the single contract version check above.
 */
@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    // Each check calls one checksum function on the library and compares the Short it returns with
    // the value fixed here. The first mismatch throws, so later checks are skipped and the message
    // does not say which export differed.
    if (lib.uniffi_qchat_checksum_func_format_voice_duration() != 13152.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_func_is_valid_sticker_id() != 34875.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_func_normalize_username() != 10862.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_func_reaction_emoji() != 16059.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_func_call_verification_code() != 7134.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_func_decode_call_message() != 15146.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_func_encode_call_answer() != 59960.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_func_encode_call_busy() != 15588.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_func_encode_call_hangup() != 9480.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_func_encode_call_offer() != 1877.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_func_encode_call_renegotiate() != 3090.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_func_encode_ice_candidates() != 46236.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Int.toShort keeps the low 16 bits, so constants above 32767 compare as negative Shorts. For
    // example, 64552 becomes 64552 − 65536 = −984, and that is the Short the native checksum must
    // return.
    if (lib.uniffi_qchat_checksum_func_sframe_max_overhead() != 64552.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_func_sframe_kid() != 46028.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_func_sframe_vp8_clear_bytes() != 27749.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_func_is_group_link() != 63141.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // From here the checks cover methods, grouped by the type prefix in each name, and the final
    // two cover constructors. The order only decides which mismatch throws first.
    if (lib.uniffi_qchat_checksum_method_eventlistener_on_event() != 41499.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_linkrequest_complete() != 58290.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_linkrequest_qr() != 31483.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_accept() != 14779.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_accept_identity_change() != 24845.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_account() != 54132.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_begin_link() != 7588.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_blocked_contacts() != 55325.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_check_verification_qr() != 34133.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_close_view_once() != 63446.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_confirm_username() != 54073.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_connection_state() != 12648.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_contact() != 56627.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_conversations() != 243.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_create_account() != 42492.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_delete_account() != 17125.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_delete_chat() != 48952.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_delete_for_everyone() != 48075.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_delete_for_me() != 26289.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_delete_push_token() != 31463.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_devices() != 16397.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_download_attachment() != 21296.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_edit_message() != 26201.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Small constants such as 32 need no wrapping: toShort leaves values up to 32767 unchanged, so
    // the comparison is against 32 itself.
    if (lib.uniffi_qchat_checksum_method_qclient_forward_message() != 32.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_license() != 18507.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_link_device() != 28340.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_lookup_username() != 8673.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_mark_read() != 63434.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_mark_voice_played() != 9496.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_messages() != 61040.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_my_profile() != 37776.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_open_view_once() != 39748.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_privacy() != 19522.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_react() != 22610.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_reconnect() != 7684.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_reconnect_if_dead() != 38262.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_recover_account() != 9367.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_redeem_license() != 11236.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_remove_device() != 56309.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_safety_number() != 10723.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_send_files() != 16648.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_send_sticker() != 20249.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_send_text() != 61113.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_blocked() != 4022.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_expire_timer() != 44398.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_muted() != 15904.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_privacy() != 47073.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_profile() != 8783.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_push_token() != 40425.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_recovery_pin() != 57984.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_typing() != 20644.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_verified() != 63944.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_signup_config() != 36805.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_start() != 23978.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_stop() != 28817.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_sync_now() != 17724.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_tier_catalog() != 50214.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_tier_style() != 27656.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_turn_credentials() != 52556.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_username() != 13630.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_backup_now() != 16162.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_backup_status() != 31320.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_cancel_backup() != 41278.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_delete_server_backup() != 18374.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_inspect_backup() != 63586.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_restore_backup() != 52668.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_restore_backup_media() != 16314.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_use_recovery_words_for_backup() != 51637.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_use_separate_backup_code() != 47901.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_call_history() != 10976.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_call_log() != 8847.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_delete_call_history() != 56389.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_record_call() != 10293.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_send_call() != 43162.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_cancel_history() != 40399.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_device_allowance() != 17721.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_estimate_history() != 6561.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_link_device_with() != 15801.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_rename_this_device() != 10462.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_request_history() != 10486.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_send_history() != 1117.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_synced_settings() != 11682.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_synced_settings() != 33647.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_unlink_this_device() != 4299.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_decline_group_call() != 35811.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_group_call_history() != 4417.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_group_call_keys() != 61251.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_group_call_media_report() != 32120.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_group_call_participants() != 33388.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_group_calls() != 43873.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_join_group_call() != 50872.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_leave_group_call() != 24085.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_group_call_media() != 30916.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_start_group_call() != 10331.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_add_group_members() != 8306.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_answer_join_request() != 24736.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_chat_list() != 50479.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_conversation_messages() != 64015.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_create_group() != 22592.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_edit_group_info() != 31183.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_forward_message_to() != 50511.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_group() != 36565.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_group_invite_link() != 54646.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_group_join_requests() != 43602.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_group_receipts() != 55990.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_groups() != 41473.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_join_request_status() != 17295.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_leave_group() != 27709.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_mark_conversation_read() != 5558.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_preview_group_link() != 19257.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_profiles() != 19906.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_readd_group_member() != 32737.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_remove_group_members() != 50945.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_repair_group() != 22298.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_request_to_join_group() != 10564.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_reset_group_invite_link() != 36770.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_respond_group_request() != 29605.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_retry_pending_members() != 37354.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_send_files_to() != 17082.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_send_sticker_to() != 35817.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_send_text_to() != 6045.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_chat_state() != 11141.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_conversation_muted() != 21269.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_conversation_typing() != 6345.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_group_admin() != 10516.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_group_expire_timer() != 16547.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_group_invite_link() != 264.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_group_photo() != 3016.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_set_group_settings() != 54206.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_sync_groups() != 41812.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_kt_check_now() != 35086.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_kt_contact() != 20203.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_kt_dismiss() != 53171.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_kt_evidence() != 45543.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_kt_status() != 33782.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_create_private_note() != 58525.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_delete_private_note() != 59977.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_private_notes() != 13802.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_report() != 45254.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_report_group() != 64877.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_qclient_report_username() != 33512.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_backuplistener_on_progress() != 51588.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_groupcallframecrypto_clear() != 40265.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_groupcallframecrypto_decrypt() != 7961.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_groupcallframecrypto_encrypt() != 34409.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_groupcallframecrypto_native_handle() != 9450.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_groupcallframecrypto_set_keys() != 18719.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_groupcallframecrypto_stats() != 60337.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_groupcallmedia_connect() != 6702.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_groupcallmedia_set_keys() != 51918.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_method_groupcallmedia_disconnect() != 52484.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Constructor checksums come last, and a mismatch here aborts with the same RuntimeException
    // as any function or method mismatch.
    if (lib.uniffi_qchat_checksum_constructor_qclient_new() != 64137.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_qchat_checksum_constructor_groupcallframecrypto_new() != 64552.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

// Loads both native library views, running their integrity checks.
fun uniffiEnsureInitialized() {
    // The integrity-checking view runs first and the main view second. An exception from the first
    // call therefore stops this function before the main view is initialised.
    IntegrityCheckingUniffiLib.ensureInitialized()
    UniffiLib.ensureInitialized()
}

/**
 * Every async call shares this map. Each poll stores its continuation here and passes the returned
 * Long to the native side instead of the object itself, so concurrent futures each get their own
 * handle.
 */
internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

// Polls a Rust future until it is ready, then completes and lifts its result; the future is always freed.
internal suspend fun <T, F, E : Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>
): T {
    // try/finally ensures freeFunc runs exactly once, whether the loop completes, completion
    // throws a lifted error, or the coroutine is cancelled while suspended.
    try {
        do {
            // Each pass suspends until the continuation is resumed with a poll-result byte, and
            // pollFunc receives the future, the shared callback and the continuation's handle. For
            // example, results WAKE, WAKE, READY mean three suspensions and three insertions into
            // the handle map before completion.
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                pollFunc(
                    rustFuture,
                    uniffiRustFutureContinuationCallbackImpl,
                    uniffiContinuationHandleMap.insert(continuation)
                )
            }
        } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY)

        // completeFunc runs only after READY, and it runs inside uniffiRustCallWithError. A failed
        // future therefore throws through errorHandler before liftFunc ever sees a value.
        return liftFunc(
            uniffiRustCallWithError(errorHandler) { status -> completeFunc(rustFuture, status) }
        )
    } finally {
        // Only freeFunc runs here; the continuation handles inserted during polling are not
        // removed by this function.
        freeFunc(rustFuture)
    }
}

/**
 * Runs block on the receiver and destroys the receiver afterwards, even if block throws. Any
 * exception from destroy is swallowed, so the caller sees block's result or block's exception,
 * never a cleanup failure.
 */
inline fun <T : Disposable?, R> T.use(block: (T) -> R): R {
    try {
        return block(this)
    } finally {
        try {
            // The ?. skips destroy when the receiver is null, which the nullable bound T :
            // Disposable? allows.
            this?.destroy()
        } catch (e: Throwable) { /* swallow */ }
    }
}

// Prefers java.lang.ref.Cleaner when the runtime has it, otherwise falls back to the JNA cleaner.
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // Class.forName serves only as a probe for java.lang.ref.Cleaner, which the JDK provides
        // from Java 9 on. Where the class is missing it throws ClassNotFoundException and creation
        // moves to the fallback.
        Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        // Both branches are returned as UniffiCleaner, so callers get the same type whichever
        // runtime they are on.
        UniffiJnaCleaner()
    }

/**
 * Lowers the UInt, calls the native function and lifts the returned string. No error type is
 * declared, so a panic in native code arrives as InternalException.
 */
fun formatVoiceDuration(durationMs: UInt): String {
    return FfiConverterString.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_qchat_fn_func_format_voice_duration(FfiConverterUInt.lower(durationMs), status)
        }
    )
}

/**
 * The check itself runs entirely in the native call. The Kotlin side only converts the string in
 * and the Boolean out.
 */
fun isValidStickerId(id: String): Boolean {
    return FfiConverterBoolean.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_qchat_fn_func_is_valid_sticker_id(FfiConverterString.lower(id), status)
        }
    )
}

/**
 * The result is lifted through the optional-string converter, so callers must handle null as well
 * as a string.
 */
fun normalizeUsername(username: String): String? {
    return FfiConverterOptionalString.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_qchat_fn_func_normalize_username(FfiConverterString.lower(username), status)
        }
    )
}

/**
 * Takes no arguments, so the status is the only parameter passed to the native side. The result is
 * lifted as a sequence of strings.
 */
fun reactionEmoji(): List<String> {
    return FfiConverterSequenceString.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_qchat_fn_func_reaction_emoji(status)
        }
    )
}

@Throws(QException::class)
fun callVerificationCode(local: String, remote: String): List<String> {
    // local is lowered before remote, and the native function receives them in that order.
    // Swapping them at a call site compiles, because both are String, yet passes different inputs.
    return FfiConverterSequenceString.lift(
        uniffiRustCallWithError(QException) { status ->
            UniffiLib.uniffi_qchat_fn_func_call_verification_code(
                FfiConverterString.lower(local),
                FfiConverterString.lower(remote),
                status
            )
        }
    )
}

/**
 * The result is lifted as an optional CallSignal, so callers must handle null. With no declared
 * error type, only a panic throws here, and it throws as InternalException.
 */
fun decodeCallMessage(message: ByteArray): CallSignal? {
    return FfiConverterOptionalTypeCallSignal.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_qchat_fn_func_decode_call_message(FfiConverterByteArray.lower(message), status)
        }
    )
}

@Throws(QException::class)
fun encodeCallAnswer(callId: ULong, sdp: String): ByteArray {
    // callId and sdp are lowered in that order. A declared error comes back as QException through
    // the companion handler, and on success the encoded bytes return as a Kotlin ByteArray.
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(QException) { status ->
            UniffiLib.uniffi_qchat_fn_func_encode_call_answer(
                FfiConverterULong.lower(callId),
                FfiConverterString.lower(sdp),
                status
            )
        }
    )
}

@Throws(QException::class)
fun encodeCallBusy(callId: ULong): ByteArray {
    // Follows the same shape as encodeCallAnswer, with only the call id lowered and passed.
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(QException) { status ->
            UniffiLib.uniffi_qchat_fn_func_encode_call_busy(FfiConverterULong.lower(callId), status)
        }
    )
}

@Throws(QException::class)
fun encodeCallHangup(callId: ULong, reason: HangupReason): ByteArray {
    // The HangupReason value is lowered through its own converter; the rest mirrors the other call
    // encoders.
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(QException) { status ->
            UniffiLib.uniffi_qchat_fn_func_encode_call_hangup(
                FfiConverterULong.lower(callId),
                FfiConverterTypeHangupReason.lower(reason),
                status
            )
        }
    )
}

@Throws(QException::class)
fun encodeCallOffer(callId: ULong, video: Boolean, sdp: String): ByteArray {
    // Arguments are lowered left to right, callId, then the video flag, then sdp, matching the
    // parameter order of the native call.
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(QException) { status ->
            UniffiLib.uniffi_qchat_fn_func_encode_call_offer(
                FfiConverterULong.lower(callId),
                FfiConverterBoolean.lower(video),
                FfiConverterString.lower(sdp),
                status
            )
        }
    )
}

@Throws(QException::class)
fun encodeCallRenegotiate(callId: ULong, answer: Boolean, video: Boolean, sdp: String): ByteArray {
    // answer and video are both Boolean, so swapping them at a call site compiles silently. The
    // native side receives them in this order, answer first.
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(QException) { status ->
            UniffiLib.uniffi_qchat_fn_func_encode_call_renegotiate(
                FfiConverterULong.lower(callId),
                FfiConverterBoolean.lower(answer),
                FfiConverterBoolean.lower(video),
                FfiConverterString.lower(sdp),
                status
            )
        }
    )
}

@Throws(QException::class)
fun encodeIceCandidates(callId: ULong, candidates: List<String>): ByteArray {
    // The candidate list is lowered as one sequence value, so even an empty list is still passed
    // as a single argument.
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(QException) { status ->
            UniffiLib.uniffi_qchat_fn_func_encode_ice_candidates(
                FfiConverterULong.lower(callId),
                FfiConverterSequenceString.lower(candidates),
                status
            )
        }
    )
}

/**
 * Takes no arguments, and the UInt lifted from the native result is returned unchanged.
 */
fun sframeMaxOverhead(): UInt {
    return FfiConverterUInt.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_qchat_fn_func_sframe_max_overhead(status)
        }
    )
}

@Throws(QException::class)
fun sframeKid(context: TrackContext, leaf: UInt, epoch: ULong): ULong {
    // context, leaf and epoch are lowered in that order. context goes through the TrackContext
    // converter while leaf and epoch are plain unsigned numbers, and a declared error throws
    // QException.
    return FfiConverterULong.lift(
        uniffiRustCallWithError(QException) { status ->
            UniffiLib.uniffi_qchat_fn_func_sframe_kid(
                FfiConverterTypeTrackContext.lower(context),
                FfiConverterUInt.lower(leaf),
                FfiConverterULong.lower(epoch),
                status
            )
        }
    )
}

fun sframeVp8ClearBytes(frame: ByteArray): UInt {
    // The whole frame is lowered as a byte array for the native call. Its UInt result is lifted
    // back and returned.
    return FfiConverterUInt.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_qchat_fn_func_sframe_vp8_clear_bytes(FfiConverterByteArray.lower(frame), status)
        }
    )
}

fun isGroupLink(text: String): Boolean {
    // Follows the same pattern as isValidStickerId: the check runs natively, and only the string
    // and the Boolean are converted here.
    return FfiConverterBoolean.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_qchat_fn_func_is_group_link(FfiConverterString.lower(text), status)
        }
    )
}
