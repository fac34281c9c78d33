package im.qchat.core

/** A safety number: its display groups plus a QR payload. */
data class SafetyNumber (
    var `groups`: List<kotlin.String>, 
    var `qr`: ByteArray
) {
    /**
     * Generated equals compares `qr` by array reference, not by contents.
     */
    companion object
}
