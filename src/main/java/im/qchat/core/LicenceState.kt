/*
 * Three licence states; License holds one of them in its state field.
 */
package im.qchat.core

enum class LicenceState {

    ACTIVE,

    GRACE,

    EXPIRED,

    ;

    companion object
}
