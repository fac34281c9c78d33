/*
 * Three outcomes of a QR check; the empty companion allows companion extensions.
 */
package im.qchat.core

enum class QrCheck {
    
    VERIFIED,
    MISMATCH,
    INVALID;
    companion object
}
