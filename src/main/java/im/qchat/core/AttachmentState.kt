/*
 * Lists the transfer states an attachment moves through, from uploading to expired.
 */
package im.qchat.core

enum class AttachmentState {

    UPLOADING,

    REMOTE,

    DOWNLOADING,

    LOCAL,

    FAILED,

    EXPIRED;

    companion object
}
