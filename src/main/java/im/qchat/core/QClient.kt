/*
 * Holds one native client object behind a Long handle and forwards each public method to a
 * matching native function. Every call goes through callWithHandle, which raises callCounter,
 * clones the handle for that one call and lowers the count again on the way out, so destroy or
 * close lets the cleaner free the native object only once the count reaches zero. Synchronous
 * methods run the whole native call inside that window, while suspend methods only create the
 * native future inside it and then await it through uniffiRustCallAsync, with poll, complete and
 * free functions chosen by result type. FfiConverter objects lower arguments and lift results, and
 * failures surface as QException.
 */
package im.qchat.core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The app's handle on the native core: one account, its store and its connection. Every call
 * goes to the matching uniffi_qchat_fn_method_qclient_* function with a fresh clone of the handle.
 */
open class QClient: Disposable, AutoCloseable, QClientInterface
    {

    // Native handle for this object, or 0 for a NoHandle fake; method calls never receive it
    // directly, only clones from uniffiCloneHandle, and UniffiCleanAction keeps its own copy for
    // the final free.
    protected val handle: Long
    // Null only for NoHandle fakes; otherwise registered with UniffiLib.CLEANER against this
    // object, and destroy and callWithHandle call clean() on it when callCounter drops to zero.
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the object's own reference; each callWithHandle in progress adds 1, destroy
    // removes the initial 1, and 0 means clean() has been triggered. Example: with two calls
    // running the count is 3; destroy makes it 2, and the last of the two calls to finish brings
    // it to 0 and runs clean().
    private val callCounter: AtomicLong = AtomicLong(1)

    // Takes ownership of a handle that native code has already produced, such as the one the
    // ClientConfig constructor gets back; the UniffiWithHandle marker only selects this overload.
    constructor(withHandle: UniffiWithHandle, handle: Long)  {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // Zero is the sentinel that both uniffiCloneHandle and UniffiCleanAction test, so a fake
        // never clones or frees anything; with no cleanable, destroy only flips the flag and the
        // counter.
        this.handle = 0
        this.cleanable = null
    }

    // Creates a new client through the constructor FFI call and wraps the handle it returns.
    constructor(`config`: ClientConfig) :
        this(UniffiWithHandle,
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_constructor_qclient_new(
        FfiConverterTypeClientConfig.lower(`config`),status)
}
)

    /**
     * Whether [destroy] has already been called on this object.
     */
    val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    // Idempotent: the compareAndSet lets only the first of any number of destroy or close calls
    // drop the initial count, so repeated calls cannot push the counter below the share held by
    // calls still in progress.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of `1` given to `callCounter`
            // during object construction. This ensures that we only clean up when we're sure
            // there are no other threads in the middle of executing an operation.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when no callWithHandle is in progress; otherwise the last such call
                // runs clean() from its finally block instead.
                cleanable?.clean()
            }
        }
    }

    // Synchronized serializes concurrent close calls on this object's monitor, while destroy
    // itself already tolerates races through its compareAndSet.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Gives block a freshly cloned handle and keeps the object alive for exactly the time block
    // runs, throwing IllegalStateException once the object is destroyed. In the suspend methods
    // below, block only starts the native future, so the counter is already back down before the
    // await begins; a concurrent destroy can then reach zero while the future is still pending.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Reads, checks, then uses compareAndSet to move c to c+1, and rereads if another
            // thread changed the value in between. Example: two threads both read 3; one moves it
            // to 4, the other's compareAndSet fails and it retries from 4 to 5.
            val c = this.callCounter.get()
            // Zero means destroy ran with no call in progress and clean() was already triggered,
            // so incrementing from 0 would hand out a handle to a freed object.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops the increment from wrapping to Long.MIN_VALUE, which would break the zero test
            // that decides when to clean.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The clone happens inside try, so if uniffiCloneHandle throws, for example
            // InternalException on a NoHandle fake, the finally block still undoes the increment.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Runs when destroy arrived while this call was in progress and this was the last
                // call to finish.
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Frees through the Long captured at construction. When the cleaner is JavaLangRefCleaner,
         * java.lang.ref.Cleaner runs a registered action at most once, so an explicit clean() and
         * a later cleaner-driven one cannot both free the handle.
         */
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            // Uses uniffiRustCall without an error converter, so a failed free is not mapped to
            // QException.
            uniffiRustCall { status ->
                UniffiLib.uniffi_qchat_fn_free_qclient(handle, status)
            }
        }
    }

    // Asks native code for a new handle to the same object; callWithHandle passes this clone, not
    // handle itself, to each method function.
    fun uniffiCloneHandle(): Long {
        // A NoHandle fake fails here, on its first method call, rather than when it is
        // constructed.
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        // Uses uniffiRustCall rather than uniffiRustCallWithError, so a failed clone gets no
        // QException mapping.
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_qchat_fn_clone_qclient(handle, status)
        }
    }

    // Lowers peer as a byte array and awaits a void future; the lift ignores the payload and
    // returns Unit, so finishing without a QException is the only sign of success.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `accept`(`peer`: ByteArray) {
        // Evaluation order matters: callWithHandle runs first and returns the future handle, then
        // uniffiRustCallAsync drives that future with the void poll, complete and free functions
        // and maps a failure through QException.ErrorHandler.
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_accept(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Same void-future shape and single peer argument as accept, but a different native function;
    // nothing comes back beyond normal completion or a QException from the error handler.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `acceptIdentityChange`(`peer`: ByteArray) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_accept_identity_change(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Synchronous: runs on the caller's thread and holds the call counter for the whole native
    // call, so a concurrent destroy puts off the free until this returns; the result is lifted
    // into AccountInfo.
    @Throws(QException::class)override fun `account`(): AccountInfo =
        callWithHandle {
    // The native call, its status check and this lift all run inside callWithHandle, with it bound
    // to the cloned handle.
    FfiConverterTypeAccountInfo.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_account(it,
        status)
}
    )
}

    // Lowers groupId and the whole accounts list in one sequence conversion, then awaits a
    // rust_buffer future and lifts it into a List<NotAddedMember>, whose entries carry reason and
    // willRetry.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `addGroupMembers`(`groupId`: ByteArray, `accounts`: List<ByteArray>) : List<NotAddedMember> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_add_group_members(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterSequenceByteArray.lower(`accounts`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeNotAddedMember.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // approve crosses the boundary through FfiConverterBoolean; true and false reach the same
    // native function and yield the same List<NotAddedMember> lifted from the rust_buffer future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `answerJoinRequest`(`groupId`: ByteArray, `account`: ByteArray, `approve`: Boolean) : List<NotAddedMember> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_answer_join_request(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterByteArray.lower(`account`),
                FfiConverterBoolean.lower(`approve`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeNotAddedMember.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // A null listener is lowered by the optional converter as an absent value, so the call still
    // runs; target and settings go through their record converters, and a BackupResult is lifted
    // once the future completes.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `backupNow`(`target`: BackupTarget, `settings`: BackupSettings, `listener`: BackupListener?) : BackupResult {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_backup_now(
                uniffiHandle,
                FfiConverterTypeBackupTarget.lower(`target`),
                FfiConverterTypeBackupSettings.lower(`settings`),
                FfiConverterOptionalTypeBackupListener.lower(`listener`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeBackupResult.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Synchronous read lifted into BackupStatus; unlike backupNow it awaits no future, so it can
    // be called from code that is not suspend.
    @Throws(QException::class)override fun `backupStatus`(): BackupStatus =
        callWithHandle {
    FfiConverterTypeBackupStatus.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_backup_status(it,
        status)
}
    )
}

    // The only method here whose future carries a u64: that value is an object handle, which
    // FfiConverterTypeLinkRequest.lift wraps as a LinkRequest with its own counter and cleaner.
    // The caller owns that LinkRequest and releases it with close or destroy.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `beginLink`() : LinkRequest {
        // Note the u64 poll, complete and free trio below, chosen to match the handle-typed result
        // rather than a rust_buffer.
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_begin_link(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeLinkRequest.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // No arguments besides the handle; the rust_buffer result is lifted by the Conversation
    // sequence converter, the same one conversations uses.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `blockedContacts`() : List<Conversation> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_blocked_contacts(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeConversation.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // limit is a UInt lowered by FfiConverterUInt; the List<CallLogEntry> is lifted synchronously
    // while the counter is held, and uniffiRustCallWithError turns a failed status into
    // QException.
    @Throws(QException::class)override fun `callHistory`(`limit`: UInt): List<CallLogEntry> =
        callWithHandle {
    FfiConverterSequenceTypeCallLogEntry.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_call_history(it,
        FfiConverterUInt.lower(`limit`),
        status)
}
    )
}

    // Like callHistory but lowers a peer byte array before limit; arguments reach the native
    // function in the order peer, limit, then the status.
    @Throws(QException::class)override fun `callLog`(`peer`: ByteArray, `limit`: UInt): List<CallLogEntry> =
        callWithHandle {
    FfiConverterSequenceTypeCallLogEntry.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_call_log(it,
        FfiConverterByteArray.lower(`peer`),
        FfiConverterUInt.lower(`limit`),
        status)
}
    )
}

    // Synchronous, and returns the native call's result with no lift step; it can be called
    // outside a coroutine, unlike the suspend cancelHistory.
    @Throws(QException::class)override fun `cancelBackup`() =
        callWithHandle {
    // With no lift around it, the method's result is whatever uniffiRustCallWithError returns for
    // this native function.
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_cancel_backup(it,
        status)
}
}

    // Suspend call awaiting a void future; the counter is released as soon as the future exists,
    // not when the await ends.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `cancelHistory`() {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_cancel_history(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Awaits a rust_buffer future and lifts it with the ChatListItem sequence converter; the
    // cloned handle is its only input.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `chatList`() : List<ChatListItem> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_chat_list(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeChatListItem.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // peer and scanned are both ByteArray and are lowered in that order, so swapping them at a
    // call site still compiles; the result is lifted as a QrCheck.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `checkVerificationQr`(`peer`: ByteArray, `scanned`: ByteArray) : QrCheck {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_check_verification_qr(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
                FfiConverterByteArray.lower(`scanned`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeQrCheck.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // messageId is a signed Long lowered by FfiConverterLong, and completion yields Unit;
    // openViewOnce takes the same kind of id and returns a String.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `closeViewOnce`(`messageId`: Long) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_close_view_once(
                uniffiHandle,
                FfiConverterLong.lower(`messageId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // The String result is lifted from the rust_buffer future, so it comes from native code and is
    // not simply the username argument echoed back.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `confirmUsername`(`username`: String) : String {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_confirm_username(
                uniffiHandle,
                FfiConverterString.lower(`username`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterString.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Synchronous snapshot lifted into ConnectionState, as of the moment the native call ran.
    @Throws(QException::class)override fun `connectionState`(): ConnectionState =
        callWithHandle {
    FfiConverterTypeConnectionState.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_connection_state(it,
        status)
}
    )
}

    // The result goes through FfiConverterOptionalTypeConversation, so null is a valid outcome
    // distinct from a QException failure; callers must handle both.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `contact`(`peer`: ByteArray) : Conversation? {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_contact(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeConversation.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Addresses the chat by a ConversationId record rather than the peer byte array that messages
    // takes; limit is a UInt, and the list is lifted with the Message sequence converter.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `conversationMessages`(`conversation`: ConversationId, `limit`: UInt) : List<Message> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_conversation_messages(
                uniffiHandle,
                FfiConverterTypeConversationId.lower(`conversation`),
                FfiConverterUInt.lower(`limit`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeMessage.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lifts List<Conversation> with the same sequence converter as blockedContacts, from a
    // rust_buffer future, with no arguments.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `conversations`() : List<Conversation> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_conversations(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeConversation.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // licenseKey is optional and lowered by FfiConverterOptionalString, so null passes through as
    // absent; username and platform are required. The CreatedAccount record is lifted when the
    // future completes.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `createAccount`(`username`: String, `licenseKey`: String?, `platform`: String) : CreatedAccount {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_create_account(
                uniffiHandle,
                FfiConverterString.lower(`username`),
                FfiConverterOptionalString.lower(`licenseKey`),
                FfiConverterString.lower(`platform`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeCreatedAccount.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // The whole NewGroup record, settings and member list included, is lowered in one
    // FfiConverterTypeNewGroup call; GroupCreated is lifted from the rust_buffer future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `createGroup`(`group`: NewGroup) : GroupCreated {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_create_group(
                uniffiHandle,
                FfiConverterTypeNewGroup.lower(`group`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeGroupCreated.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Four arguments lowered in order: text, ttlSecs as a UInt, password as an optional string and
    // notifyOnRead as a Boolean; a PrivateNoteLink is lifted from the completed buffer.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `createPrivateNote`(`text`: String, `ttlSecs`: UInt, `password`: String?, `notifyOnRead`: Boolean) : PrivateNoteLink {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_create_private_note(
                uniffiHandle,
                FfiConverterString.lower(`text`),
                FfiConverterUInt.lower(`ttlSecs`),
                FfiConverterOptionalString.lower(`password`),
                FfiConverterBoolean.lower(`notifyOnRead`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypePrivateNoteLink.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // groupId and callId are both byte arrays lowered in that order; the void future signals
    // success only by completing without a QException.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `declineGroupCall`(`groupId`: ByteArray, `callId`: ByteArray) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_decline_group_call(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterByteArray.lower(`callId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // No arguments, void future. The call leaves this wrapper's counter and cleaner untouched;
    // releasing the handle is still up to destroy or close.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `deleteAccount`() {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_delete_account(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // id is a nullable Long lowered by FfiConverterOptionalLong, so null and a concrete id reach
    // the same native function; synchronous, with no lift on the result.
    @Throws(QException::class)override fun `deleteCallHistory`(`id`: Long?) =
        callWithHandle {
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_delete_call_history(it,
        FfiConverterOptionalLong.lower(`id`),
        status)
}
}

    // Peer-addressed void future; completion gives Unit, and failures are raised through
    // QException.ErrorHandler.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `deleteChat`(`peer`: ByteArray) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_delete_chat(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Same argument shape as deleteForMe, a single Long messageId, but a separate native function;
    // the compiler cannot tell the two apart at a call site.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `deleteForEveryone`(`messageId`: Long) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_delete_for_everyone(
                uniffiHandle,
                FfiConverterLong.lower(`messageId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Counterpart of deleteForEveryone, with the same Long argument and void future; the two
    // differ only in the native function they reach.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `deleteForMe`(`messageId`: Long) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_delete_for_me(
                uniffiHandle,
                FfiConverterLong.lower(`messageId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Identifies the note by a String id rather than a Long, lowered by FfiConverterString; the
    // void future gives Unit on success.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `deletePrivateNote`(`id`: String) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_delete_private_note(
                uniffiHandle,
                FfiConverterString.lower(`id`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // No arguments; setPushToken lowers kind and token strings, while this call sends only the
    // handle.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `deletePushToken`() {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_delete_push_token(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Void future with no arguments; success shows only as completion without a QException.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `deleteServerBackup`() {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_delete_server_backup(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lifts a DeviceAllowance record from the rust_buffer future; no arguments are sent.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `deviceAllowance`() : DeviceAllowance {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_device_allowance(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeDeviceAllowance.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lifts List<Device> with the Device sequence converter; removeDevice and sendHistory address
    // a device by a UShort deviceNo instead of by these records.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `devices`() : List<Device> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_devices(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeDevice.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // attachmentId is a Long; the void future returns Unit, so this call hands back no file data
    // or path itself.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `downloadAttachment`(`attachmentId`: Long) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_download_attachment(
                uniffiHandle,
                FfiConverterLong.lower(`attachmentId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // title and description are each optional strings; a null is lowered as absent rather than as
    // text, and the two are sent independently, title first.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `editGroupInfo`(`groupId`: ByteArray, `title`: String?, `description`: String?) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_edit_group_info(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterOptionalString.lower(`title`),
                FfiConverterOptionalString.lower(`description`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // messageId as a Long and body as a String, lowered in that order; the void future returns
    // Unit.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `editMessage`(`messageId`: Long, `body`: String) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_edit_message(
                uniffiHandle,
                FfiConverterLong.lower(`messageId`),
                FfiConverterString.lower(`body`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lowers the HistoryTransfer options record and lifts a HistoryEstimate; sendHistory and
    // linkDeviceWith accept the same HistoryTransfer type.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `estimateHistory`(`options`: HistoryTransfer) : HistoryEstimate {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_estimate_history(
                uniffiHandle,
                FfiConverterTypeHistoryTransfer.lower(`options`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeHistoryEstimate.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Targets are peer byte arrays lowered as one sequence, and a List<Message> is lifted from the
    // buffer; forwardMessageTo is the variant with ConversationId targets.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `forwardMessage`(`messageId`: Long, `peers`: List<ByteArray>) : List<Message> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_forward_message(
                uniffiHandle,
                FfiConverterLong.lower(`messageId`),
                FfiConverterSequenceByteArray.lower(`peers`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeMessage.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Same result as forwardMessage, but targets are a List<ConversationId> lowered by the
    // ConversationId sequence converter.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `forwardMessageTo`(`messageId`: Long, `to`: List<ConversationId>) : List<Message> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_forward_message_to(
                uniffiHandle,
                FfiConverterLong.lower(`messageId`),
                FfiConverterSequenceTypeConversationId.lower(`to`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeMessage.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lifted through FfiConverterOptionalTypeGroupInfo, so null is a normal result and not an
    // error.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `group`(`groupId`: ByteArray) : GroupInfo? {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_group(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeGroupInfo.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Synchronous and holds the counter for the full call; lowers groupId, then a UInt limit, and
    // lifts a List<GroupCallRecord>.
    @Throws(QException::class)override fun `groupCallHistory`(`groupId`: ByteArray, `limit`: UInt): List<GroupCallRecord> =
        callWithHandle {
    FfiConverterSequenceTypeGroupCallRecord.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_group_call_history(it,
        FfiConverterByteArray.lower(`groupId`),
        FfiConverterUInt.lower(`limit`),
        status)
}
    )
}

    // Looks up by callId alone, with no groupId; a CallKeys record is lifted from the rust_buffer
    // future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `groupCallKeys`(`callId`: ByteArray) : CallKeys {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_group_call_keys(
                uniffiHandle,
                FfiConverterByteArray.lower(`callId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeCallKeys.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // The sealed MediaReport is lowered by FfiConverterTypeMediaReport, so any of its four
    // variants can be sent, including LeafActive and LeafGone with their UInt leaf; returns Unit.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `groupCallMediaReport`(`callId`: ByteArray, `report`: MediaReport) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_group_call_media_report(
                uniffiHandle,
                FfiConverterByteArray.lower(`callId`),
                FfiConverterTypeMediaReport.lower(`report`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lowers callId and lifts a List<CallParticipant> with its sequence converter.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `groupCallParticipants`(`callId`: ByteArray) : List<CallParticipant> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_group_call_participants(
                uniffiHandle,
                FfiConverterByteArray.lower(`callId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeCallParticipant.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // No arguments; lifts a List<GroupCallInfo> from the rust_buffer future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `groupCalls`() : List<GroupCallInfo> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_group_calls(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeGroupCallInfo.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Optional result: FfiConverterOptionalTypeGroupInviteLink can lift to null, whereas
    // setGroupInviteLink returns a non-null GroupInviteLink.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `groupInviteLink`(`groupId`: ByteArray) : GroupInviteLink? {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_group_invite_link(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeGroupInviteLink.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lifts a List<JoinRequest>; each accountId is a ByteArray, so comparing entries with equals
    // compares array references, not bytes.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `groupJoinRequests`(`groupId`: ByteArray) : List<JoinRequest> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_group_join_requests(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeJoinRequest.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Keyed by a Long messageId alone; a GroupReceipts record is lifted from the completed buffer.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `groupReceipts`(`messageId`: Long) : GroupReceipts {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_group_receipts(
                uniffiHandle,
                FfiConverterLong.lower(`messageId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeGroupReceipts.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lifts the GroupInfo list the native side returns; group(groupId) is the single-group lookup
    // with an optional result.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `groups`() : List<GroupInfo> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_groups(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeGroupInfo.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lowers RestoreSource and BackupUnlock in that order and lifts BackupInfo; restoreBackup and
    // restoreBackupMedia take the same two leading arguments.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `inspectBackup`(`source`: RestoreSource, `unlock`: BackupUnlock) : BackupInfo {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_inspect_backup(
                uniffiHandle,
                FfiConverterTypeRestoreSource.lower(`source`),
                FfiConverterTypeBackupUnlock.lower(`unlock`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeBackupInfo.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // groupId then callId, both byte arrays, in the same order as declineGroupCall; void future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `joinGroupCall`(`groupId`: ByteArray, `callId`: ByteArray) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_join_group_call(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterByteArray.lower(`callId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Keyed by a url String; lifts one of the six JoinRequestStatus values through
    // FfiConverterTypeJoinRequestStatus.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `joinRequestStatus`(`url`: String) : JoinRequestStatus {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_join_request_status(
                uniffiHandle,
                FfiConverterString.lower(`url`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeJoinRequestStatus.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Suspend counterpart of ktStatus: both lift a KtStatus, but this one awaits a future while
    // ktStatus returns synchronously.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `ktCheckNow`() : KtStatus {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_kt_check_now(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeKtStatus.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Synchronous; lowers peer and lifts a ContactKt while the call counter is held.
    @Throws(QException::class)override fun `ktContact`(`peer`: ByteArray): ContactKt =
        callWithHandle {
    FfiConverterTypeContactKt.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_kt_contact(it,
        FfiConverterByteArray.lower(`peer`),
        status)
}
    )
}

    // Synchronous; takes a Long id and returns the native call's result without a lift; ktEvidence
    // takes the same kind of id.
    @Throws(QException::class)override fun `ktDismiss`(`id`: Long) =
        callWithHandle {
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_kt_dismiss(it,
        FfiConverterLong.lower(`id`),
        status)
}
}

    // Lowers a Long id and lifts the result as a String through FfiConverterString, all inside
    // callWithHandle.
    @Throws(QException::class)override fun `ktEvidence`(`id`: Long): String =
        callWithHandle {
    FfiConverterString.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_kt_evidence(it,
        FfiConverterLong.lower(`id`),
        status)
}
    )
}

    // Synchronous KtStatus read; ktCheckNow is the awaited variant with the same result type.
    @Throws(QException::class)override fun `ktStatus`(): KtStatus =
        callWithHandle {
    FfiConverterTypeKtStatus.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_kt_status(it,
        status)
}
    )
}

    // Lowers groupId and awaits a void future; leaveGroupCall takes a callId instead.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `leaveGroup`(`groupId`: ByteArray) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_leave_group(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Takes only callId, with no groupId, unlike joinGroupCall; returns Unit on completion.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `leaveGroupCall`(`callId`: ByteArray) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_leave_group_call(
                uniffiHandle,
                FfiConverterByteArray.lower(`callId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // No arguments; lifts a License record, the same type redeemLicense returns.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `license`() : License {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_license(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeLicense.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Returns a UShort: the future is driven by the u16 poll, complete and free functions and
    // lifted by FfiConverterUShort, the same type removeDevice and sendHistory take as deviceNo.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `linkDevice`(`qr`: String) : UShort {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_link_device(
                uniffiHandle,
                FfiConverterString.lower(`qr`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_u16(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_u16(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_u16(future) },
        // lift function
        { FfiConverterUShort.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Like linkDevice plus an optional HistoryTransfer; a null history is lowered as absent, and
    // the result is the same u16-backed UShort.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `linkDeviceWith`(`qr`: String, `history`: HistoryTransfer?) : UShort {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_link_device_with(
                uniffiHandle,
                FfiConverterString.lower(`qr`),
                FfiConverterOptionalTypeHistoryTransfer.lower(`history`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_u16(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_u16(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_u16(future) },
        // lift function
        { FfiConverterUShort.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lifts through FfiConverterOptionalByteArray, so a null result means the call succeeded with
    // nothing to return, which is distinct from a QException.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `lookupUsername`(`username`: String) : ByteArray? {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_lookup_username(
                uniffiHandle,
                FfiConverterString.lower(`username`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalByteArray.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // ConversationId form; markRead takes a peer byte array instead. Void future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `markConversationRead`(`conversation`: ConversationId) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_mark_conversation_read(
                uniffiHandle,
                FfiConverterTypeConversationId.lower(`conversation`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Peer byte-array form of markConversationRead; completion returns Unit.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `markRead`(`peer`: ByteArray) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_mark_read(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Takes attachmentId as a Long, like downloadAttachment; void future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `markVoicePlayed`(`attachmentId`: Long) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_mark_voice_played(
                uniffiHandle,
                FfiConverterLong.lower(`attachmentId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Peer-addressed list with a UInt limit; conversationMessages is the ConversationId variant
    // that lifts the same Message list.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `messages`(`peer`: ByteArray, `limit`: UInt) : List<Message> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_messages(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
                FfiConverterUInt.lower(`limit`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeMessage.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Synchronous; lifts MyProfile inside callWithHandle with no argument besides the cloned
    // handle.
    @Throws(QException::class)override fun `myProfile`(): MyProfile =
        callWithHandle {
    FfiConverterTypeMyProfile.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_my_profile(it,
        status)
}
    )
}

    // Lifts a String from the rust_buffer future for the given Long messageId; closeViewOnce takes
    // the same id and returns Unit.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `openViewOnce`(`messageId`: Long) : String {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_open_view_once(
                uniffiHandle,
                FfiConverterLong.lower(`messageId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterString.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lowers url as a String and lifts a GroupLinkPreview; joinRequestStatus and
    // requestToJoinGroup also take a url String.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `previewGroupLink`(`url`: String) : GroupLinkPreview {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_preview_group_link(
                uniffiHandle,
                FfiConverterString.lower(`url`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeGroupLinkPreview.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lifts the two-flag Privacy record; setPrivacy writes the same flags as two separate Boolean
    // arguments, readReceipts first.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `privacy`() : Privacy {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_privacy(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypePrivacy.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Synchronous list read lifted by the PrivateNoteInfo sequence converter.
    @Throws(QException::class)override fun `privateNotes`(): List<PrivateNoteInfo> =
        callWithHandle {
    FfiConverterSequenceTypePrivateNoteInfo.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_private_notes(it,
        status)
}
    )
}

    // accounts are lowered as one byte-array sequence. Each lifted MemberProfile carries its
    // accountId, so results must be matched back by contents, for example with contentEquals,
    // since equals on ByteArray compares references.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `profiles`(`accounts`: List<ByteArray>) : List<MemberProfile> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_profiles(
                uniffiHandle,
                FfiConverterSequenceByteArray.lower(`accounts`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeMemberProfile.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // emoji is optional, and null is lowered as an absent string by FfiConverterOptionalString;
    // returns Unit.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `react`(`messageId`: Long, `emoji`: String?) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_react(
                uniffiHandle,
                FfiConverterLong.lower(`messageId`),
                FfiConverterOptionalString.lower(`emoji`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // groupId, then a single account byte array; void future, unlike addGroupMembers, which lifts
    // a NotAddedMember list.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `readdGroupMember`(`groupId`: ByteArray, `account`: ByteArray) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_readd_group_member(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterByteArray.lower(`account`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Synchronous and argument-free; returns what the native call yields without a lift, and
    // occupies the caller's thread for its duration.
    @Throws(QException::class)override fun `reconnect`() =
        callWithHandle {
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_reconnect(it,
        status)
}
}

    // A separate native function from reconnect with the same empty signature; both run
    // synchronously under callWithHandle.
    @Throws(QException::class)override fun `reconnectIfDead`() =
        callWithHandle {
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_reconnect_if_dead(it,
        status)
}
}

    // Lowers a CallLogEntry record and lifts a Long through FfiConverterLong; deleteCallHistory
    // accepts an optional Long id of the same type.
    @Throws(QException::class)override fun `recordCall`(`entry`: CallLogEntry): Long =
        callWithHandle {
    FfiConverterLong.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_record_call(it,
        FfiConverterTypeCallLogEntry.lower(`entry`),
        status)
}
    )
}

    // Four strings lowered in the order username, recoveryWords, pin, platform, of which only pin
    // is optional; the AccountInfo result is the same type account() returns synchronously.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `recoverAccount`(`username`: String, `recoveryWords`: String, `pin`: String?, `platform`: String) : AccountInfo {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_recover_account(
                uniffiHandle,
                FfiConverterString.lower(`username`),
                FfiConverterString.lower(`recoveryWords`),
                FfiConverterOptionalString.lower(`pin`),
                FfiConverterString.lower(`platform`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeAccountInfo.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lowers the key as a String and lifts the License record from the completed future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `redeemLicense`(`licenseKey`: String) : License {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_redeem_license(
                uniffiHandle,
                FfiConverterString.lower(`licenseKey`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeLicense.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // deviceNo is a UShort lowered by FfiConverterUShort; void future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `removeDevice`(`deviceNo`: UShort) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_remove_device(
                uniffiHandle,
                FfiConverterUShort.lower(`deviceNo`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lowers the accounts list as a sequence like addGroupMembers but awaits a void future, so no
    // per-account outcome comes back.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `removeGroupMembers`(`groupId`: ByteArray, `accounts`: List<ByteArray>) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_remove_group_members(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterSequenceByteArray.lower(`accounts`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // name is optional, and null is lowered as absent; returns Unit.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `renameThisDevice`(`name`: String?) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_rename_this_device(
                uniffiHandle,
                FfiConverterOptionalString.lower(`name`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // drop is a list of byte arrays lowered as one sequence after groupId; the result is an
    // optional GroupInfo, so null is a valid outcome and not an error.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `repairGroup`(`groupId`: ByteArray, `drop`: List<ByteArray>) : GroupInfo? {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_repair_group(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterSequenceByteArray.lower(`drop`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeGroupInfo.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Seven arguments lowered in declaration order. reason, groupId and upToSentAt are optional
    // and lowered as absent when null, comment is a required String with no optional converter,
    // and the two Booleans are sent even when false.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `report`(`peer`: ByteArray, `reason`: String?, `comment`: String, `includeLastMessages`: Boolean, `groupId`: ByteArray?, `upToSentAt`: Long?, `alsoBlock`: Boolean) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_report(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
                FfiConverterOptionalString.lower(`reason`),
                FfiConverterString.lower(`comment`),
                FfiConverterBoolean.lower(`includeLastMessages`),
                FfiConverterOptionalByteArray.lower(`groupId`),
                FfiConverterOptionalLong.lower(`upToSentAt`),
                FfiConverterBoolean.lower(`alsoBlock`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Four arguments: groupId, an optional reason, a required comment and the includeLastMessages
    // flag; void future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `reportGroup`(`groupId`: ByteArray, `reason`: String?, `comment`: String, `includeLastMessages`: Boolean) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_report_group(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterOptionalString.lower(`reason`),
                FfiConverterString.lower(`comment`),
                FfiConverterBoolean.lower(`includeLastMessages`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Targets a username String rather than a peer or group; reason is optional and comment
    // required; returns Unit.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `reportUsername`(`username`: String, `reason`: String?, `comment`: String) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_report_username(
                uniffiHandle,
                FfiConverterString.lower(`username`),
                FfiConverterOptionalString.lower(`reason`),
                FfiConverterString.lower(`comment`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // No arguments, void future; cancelHistory reaches a separate native function with the same
    // empty signature.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `requestHistory`() {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_request_history(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lowers url and awaits a void future; joinRequestStatus takes a url of the same type.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `requestToJoinGroup`(`url`: String) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_request_to_join_group(
                uniffiHandle,
                FfiConverterString.lower(`url`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Optional GroupInviteLink result, like groupInviteLink; null arrives through the optional
    // converter rather than as an error.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `resetGroupInviteLink`(`groupId`: ByteArray) : GroupInviteLink? {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_reset_group_invite_link(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeGroupInviteLink.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // action is a GroupRequestAction lowered by its own converter; void future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `respondGroupRequest`(`groupId`: ByteArray, `action`: GroupRequestAction) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_respond_group_request(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterTypeGroupRequestAction.lower(`action`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // replace is a Boolean lowered after source and unlock, and the optional listener may be null;
    // lifts a RestoreResult.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `restoreBackup`(`source`: RestoreSource, `unlock`: BackupUnlock, `replace`: Boolean, `listener`: BackupListener?) : RestoreResult {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_restore_backup(
                uniffiHandle,
                FfiConverterTypeRestoreSource.lower(`source`),
                FfiConverterTypeBackupUnlock.lower(`unlock`),
                FfiConverterBoolean.lower(`replace`),
                FfiConverterOptionalTypeBackupListener.lower(`listener`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeRestoreResult.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Same source, unlock and optional listener as restoreBackup, without the replace flag; lifts
    // a MediaRestoreResult with its three ULong counts.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `restoreBackupMedia`(`source`: RestoreSource, `unlock`: BackupUnlock, `listener`: BackupListener?) : MediaRestoreResult {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_restore_backup_media(
                uniffiHandle,
                FfiConverterTypeRestoreSource.lower(`source`),
                FfiConverterTypeBackupUnlock.lower(`unlock`),
                FfiConverterOptionalTypeBackupListener.lower(`listener`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeMediaRestoreResult.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Only groupId is sent; the lifted List<NotAddedMember> uses the same converter as
    // addGroupMembers and answerJoinRequest.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `retryPendingMembers`(`groupId`: ByteArray) : List<NotAddedMember> {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_retry_pending_members(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeNotAddedMember.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lowers peer and lifts a SafetyNumber record from the rust_buffer future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `safetyNumber`(`peer`: ByteArray) : SafetyNumber {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_safety_number(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeSafetyNumber.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // peer and message are both raw byte arrays lowered by FfiConverterByteArray, so swapping them
    // still compiles; void future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `sendCall`(`peer`: ByteArray, `message`: ByteArray) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_send_call(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
                FfiConverterByteArray.lower(`message`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // files are lowered as one OutgoingFile sequence, caption and replyTo are optional, and
    // viewOnce is required; the result is a single Message lifted by FfiConverterTypeMessage, not
    // one per file.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `sendFiles`(`peer`: ByteArray, `files`: List<OutgoingFile>, `caption`: String?, `replyTo`: Long?, `viewOnce`: Boolean) : Message {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_send_files(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
                FfiConverterSequenceTypeOutgoingFile.lower(`files`),
                FfiConverterOptionalString.lower(`caption`),
                FfiConverterOptionalLong.lower(`replyTo`),
                FfiConverterBoolean.lower(`viewOnce`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeMessage.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // ConversationId counterpart of sendFiles, with identical trailing arguments and the same
    // single-Message result.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `sendFilesTo`(`conversation`: ConversationId, `files`: List<OutgoingFile>, `caption`: String?, `replyTo`: Long?, `viewOnce`: Boolean) : Message {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_send_files_to(
                uniffiHandle,
                FfiConverterTypeConversationId.lower(`conversation`),
                FfiConverterSequenceTypeOutgoingFile.lower(`files`),
                FfiConverterOptionalString.lower(`caption`),
                FfiConverterOptionalLong.lower(`replyTo`),
                FfiConverterBoolean.lower(`viewOnce`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeMessage.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // deviceNo as a UShort, then the HistoryTransfer options; void future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `sendHistory`(`deviceNo`: UShort, `options`: HistoryTransfer) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_send_history(
                uniffiHandle,
                FfiConverterUShort.lower(`deviceNo`),
                FfiConverterTypeHistoryTransfer.lower(`options`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // packId and stickerId are both required Strings lowered in that order, while emoji and
    // replyTo are optional; lifts one Message.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `sendSticker`(`peer`: ByteArray, `packId`: String, `stickerId`: String, `emoji`: String?, `replyTo`: Long?) : Message {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_send_sticker(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
                FfiConverterString.lower(`packId`),
                FfiConverterString.lower(`stickerId`),
                FfiConverterOptionalString.lower(`emoji`),
                FfiConverterOptionalLong.lower(`replyTo`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeMessage.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // ConversationId form of sendSticker, with the same remaining arguments.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `sendStickerTo`(`conversation`: ConversationId, `packId`: String, `stickerId`: String, `emoji`: String?, `replyTo`: Long?) : Message {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_send_sticker_to(
                uniffiHandle,
                FfiConverterTypeConversationId.lower(`conversation`),
                FfiConverterString.lower(`packId`),
                FfiConverterString.lower(`stickerId`),
                FfiConverterOptionalString.lower(`emoji`),
                FfiConverterOptionalLong.lower(`replyTo`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeMessage.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // body is required and replyTo an optional Long; returns the lifted Message.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `sendText`(`peer`: ByteArray, `body`: String, `replyTo`: Long?) : Message {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_send_text(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
                FfiConverterString.lower(`body`),
                FfiConverterOptionalLong.lower(`replyTo`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeMessage.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // ConversationId form of sendText, with the same body and replyTo handling.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `sendTextTo`(`conversation`: ConversationId, `body`: String, `replyTo`: Long?) : Message {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_send_text_to(
                uniffiHandle,
                FfiConverterTypeConversationId.lower(`conversation`),
                FfiConverterString.lower(`body`),
                FfiConverterOptionalLong.lower(`replyTo`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeMessage.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // One function for both directions: blocked is lowered as a Boolean, so false reaches the same
    // native call; void.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setBlocked`(`peer`: ByteArray, `blocked`: Boolean) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_blocked(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
                FfiConverterBoolean.lower(`blocked`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lowers a ConversationId and a ChatState value; void future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setChatState`(`conversation`: ConversationId, `state`: ChatState) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_chat_state(
                uniffiHandle,
                FfiConverterTypeConversationId.lower(`conversation`),
                FfiConverterTypeChatState.lower(`state`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // ConversationId form of setMuted, with the same unsigned untilMs lowered by
    // FfiConverterULong.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setConversationMuted`(`conversation`: ConversationId, `untilMs`: ULong) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_conversation_muted(
                uniffiHandle,
                FfiConverterTypeConversationId.lower(`conversation`),
                FfiConverterULong.lower(`untilMs`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // ConversationId form of setTyping; started true and false reach the same native function.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setConversationTyping`(`conversation`: ConversationId, `started`: Boolean) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_conversation_typing(
                uniffiHandle,
                FfiConverterTypeConversationId.lower(`conversation`),
                FfiConverterBoolean.lower(`started`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lifts an optional UInt through FfiConverterOptionalUInt; because the result is optional it
    // comes back on a rust_buffer future rather than a plain integer one.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setExpireTimer`(`peer`: ByteArray, `seconds`: UInt) : UInt? {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_expire_timer(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
                FfiConverterUInt.lower(`seconds`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalUInt.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // groupId, account and the admin flag, lowered in that order; void.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setGroupAdmin`(`groupId`: ByteArray, `account`: ByteArray, `admin`: Boolean) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_group_admin(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterByteArray.lower(`account`),
                FfiConverterBoolean.lower(`admin`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // media is optional, and null lowers an absent GroupCallMedia; void future.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setGroupCallMedia`(`media`: GroupCallMedia?) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_group_call_media(
                uniffiHandle,
                FfiConverterOptionalTypeGroupCallMedia.lower(`media`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Group form of setExpireTimer, with the same UInt argument and the same optional UInt result
    // lifted from a buffer.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setGroupExpireTimer`(`groupId`: ByteArray, `seconds`: UInt) : UInt? {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_group_expire_timer(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterUInt.lower(`seconds`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalUInt.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // on is a Boolean; the result is a non-null GroupInviteLink lifted by
    // FfiConverterTypeGroupInviteLink, while groupInviteLink and resetGroupInviteLink return
    // optionals.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setGroupInviteLink`(`groupId`: ByteArray, `on`: Boolean) : GroupInviteLink {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_group_invite_link(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterBoolean.lower(`on`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeGroupInviteLink.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // photoPath is optional and lowered as absent when null; void.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setGroupPhoto`(`groupId`: ByteArray, `photoPath`: String?) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_group_photo(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterOptionalString.lower(`photoPath`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lowers the GroupSettings record, the same type NewGroup carries; void.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setGroupSettings`(`groupId`: ByteArray, `settings`: GroupSettings) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_group_settings(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterTypeGroupSettings.lower(`settings`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Peer form of setConversationMuted; untilMs is a ULong.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setMuted`(`peer`: ByteArray, `untilMs`: ULong) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_muted(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
                FfiConverterULong.lower(`untilMs`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Both flags are required on each call, readReceipts then typingIndicators, matching the field
    // order of the Privacy record that privacy() returns.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setPrivacy`(`readReceipts`: Boolean, `typingIndicators`: Boolean) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_privacy(
                uniffiHandle,
                FfiConverterBoolean.lower(`readReceipts`),
                FfiConverterBoolean.lower(`typingIndicators`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // name and avatarPath are optional strings and removeAvatar a required Boolean; all three are
    // sent on each call; void.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setProfile`(`name`: String?, `avatarPath`: String?, `removeAvatar`: Boolean) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_profile(
                uniffiHandle,
                FfiConverterOptionalString.lower(`name`),
                FfiConverterOptionalString.lower(`avatarPath`),
                FfiConverterBoolean.lower(`removeAvatar`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // kind, then token, both required Strings; deletePushToken takes neither.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setPushToken`(`kind`: String, `token`: String) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_push_token(
                uniffiHandle,
                FfiConverterString.lower(`kind`),
                FfiConverterString.lower(`token`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // pin is a required String here, while recoverAccount takes it as optional.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setRecoveryPin`(`pin`: String) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_recovery_pin(
                uniffiHandle,
                FfiConverterString.lower(`pin`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lowers the whole SyncedSettings record; syncedSettings() lifts the same type.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setSyncedSettings`(`settings`: SyncedSettings) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_synced_settings(
                uniffiHandle,
                FfiConverterTypeSyncedSettings.lower(`settings`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Peer form of setConversationTyping; started is lowered as a Boolean.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setTyping`(`peer`: ByteArray, `started`: Boolean) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_typing(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
                FfiConverterBoolean.lower(`started`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // The verified Boolean selects nothing on the Kotlin side: both values go to the same native
    // function; void.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `setVerified`(`peer`: ByteArray, `verified`: Boolean) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_set_verified(
                uniffiHandle,
                FfiConverterByteArray.lower(`peer`),
                FfiConverterBoolean.lower(`verified`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // No arguments; lifts a SignupConfig.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `signupConfig`() : SignupConfig {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_signup_config(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeSignupConfig.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Synchronous; the EventListener is lowered by FfiConverterTypeEventListener inside
    // callWithHandle before the native call, and stop takes no listener.
    @Throws(QException::class)override fun `start`(`listener`: EventListener) =
        callWithHandle {
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_start(it,
        FfiConverterTypeEventListener.lower(`listener`),
        status)
}
}

    // video and ring are Booleans lowered after groupId; the result is a ByteArray lifted from the
    // buffer, the same type that joinGroupCall, leaveGroupCall and groupCallKeys take as callId.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `startGroupCall`(`groupId`: ByteArray, `video`: Boolean, `ring`: Boolean) : ByteArray {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_start_group_call(
                uniffiHandle,
                FfiConverterByteArray.lower(`groupId`),
                FfiConverterBoolean.lower(`video`),
                FfiConverterBoolean.lower(`ring`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterByteArray.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Synchronous and argument-free; it does not call destroy, so this object still owns the
    // handle afterwards.
    @Throws(QException::class)override fun `stop`() =
        callWithHandle {
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_stop(it,
        status)
}
}

    // Void future with no arguments.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `syncGroups`() {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_sync_groups(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // timeoutMs is a UInt, and the Boolean result comes back through the i8 poll, complete and
    // free functions, the only such trio here.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `syncNow`(`timeoutMs`: UInt) : Boolean {
        // FfiConverterBoolean.lift turns the i8 the future delivers back into a Boolean.
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_sync_now(
                uniffiHandle,
                FfiConverterUInt.lower(`timeoutMs`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_i8(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_i8(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_i8(future) },
        // lift function
        { FfiConverterBoolean.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Lifts the SyncedSettings record that setSyncedSettings writes.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `syncedSettings`() : SyncedSettings {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_synced_settings(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeSyncedSettings.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Synchronous list read lifted by the TierStyle sequence converter.
    @Throws(QException::class)override fun `tierCatalog`(): List<TierStyle> =
        callWithHandle {
    FfiConverterSequenceTypeTierStyle.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_tier_catalog(it,
        status)
}
    )
}

    // Synchronous lookup by tier String, returning one non-null TierStyle.
    @Throws(QException::class)override fun `tierStyle`(`tier`: String): TierStyle =
        callWithHandle {
    FfiConverterTypeTierStyle.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_tier_style(it,
        FfiConverterString.lower(`tier`),
        status)
}
    )
}

    // No arguments; lifts a TurnCredentials record.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `turnCredentials`() : TurnCredentials {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_turn_credentials(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeTurnCredentials.lift(it) },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Void future; like deleteAccount, it leaves this object's handle and cleaner in place.
    @Throws(QException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `unlinkThisDevice`() {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_qchat_fn_method_qclient_unlink_this_device(
                uniffiHandle,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_qchat_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_qchat_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_qchat_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        QException.ErrorHandler,
    )
    }

    // Synchronous; lowers the words String and returns the native result without a lift.
    @Throws(QException::class)override fun `useRecoveryWordsForBackup`(`words`: String) =
        callWithHandle {
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_use_recovery_words_for_backup(it,
        FfiConverterString.lower(`words`),
        status)
}
}

    // Synchronous; lifts a List<String> through FfiConverterSequenceString.
    @Throws(QException::class)override fun `useSeparateBackupCode`(): List<String> =
        callWithHandle {
    FfiConverterSequenceString.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_use_separate_backup_code(it,
        status)
}
    )
}

    // Synchronous String read; confirmUsername is the suspend call that also returns a String.
    @Throws(QException::class)override fun `username`(): String =
        callWithHandle {
    FfiConverterString.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_qclient_username(it,
        status)
}
    )
}


    // Empty, but gives extension functions a QClient.Companion receiver.
    companion object
    
}
