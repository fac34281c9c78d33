/*
 * Defines the closed set of errors the core can raise, one nested subclass per case, so a Kotlin
 * `when` over QException can be exhaustive. Each variant with a field puts it into `message` as
 * name=value, so Network("timeout") gives "detail=timeout". The variants without fields override
 * `message` with no detail. The companion ErrorHandler lets UniFFI's Rust call path turn a
 * returned error buffer into one of these variants.
 */
package im.qchat.core

sealed class QException: kotlin.Exception() {
    
    class NotFound(
        ) : QException() {
        override val message
            get() = ""
    }
    
    class NoAccount(
        ) : QException() {
        override val message
            get() = ""
    }
    
    class NotAllowed(
        ) : QException() {
        override val message
            get() = ""
    }
    
    class Unauthorized(
        ) : QException() {
        override val message
            get() = ""
    }
    
    class IdentityChanged(
        ) : QException() {
        override val message
            get() = ""
    }
    
    class RateLimited(
        ) : QException() {
        override val message
            get() = ""
    }
    
    class Network(
        val `detail`: kotlin.String
        ) : QException() {
        override val message
            get() = "detail=${ `detail` }"
    }
    
    class Invalid(
        val `reason`: kotlin.String
        ) : QException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    
    class Refused(
        val `code`: kotlin.String
        ) : QException() {
        override val message
            get() = "code=${ `code` }"
    }
    
    /**
     * The message shows `kind` through its own toString.
     */
    class Backup(
        val `kind`: BackupError
        ) : QException() {
        override val message
            get() = "kind=${ `kind` }"
    }
    
    class GroupFull(
        val `cap`: kotlin.UInt
        ) : QException() {
        override val message
            get() = "cap=${ `cap` }"
    }
    
    class LicenceExpired(
        ) : QException() {
        override val message
            get() = ""
    }
    
    class WrongKey(
        ) : QException() {
        override val message
            get() = ""
    }
    
    class Internal(
        val `detail`: kotlin.String
        ) : QException() {
        override val message
            get() = "detail=${ `detail` }"
    }
    
    
    /**
     * Declared as the companion object, so QException itself can be passed wherever a
     * UniffiRustCallStatusErrorHandler<QException> is expected.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<QException> {
        /**
         * Passes all decoding of the buffer to FfiConverterTypeQError.
         */
        override fun lift(error_buf: RustBuffer.ByValue): QException = FfiConverterTypeQError.lift(error_buf)
    }


}
