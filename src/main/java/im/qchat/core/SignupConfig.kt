package im.qchat.core

/** Signup config the server hands the client. */
data class SignupConfig (
    var `mode`: kotlin.String
) {
    /**
     * `mode` is a plain string; nothing here limits its values.
     */
    companion object
}
