/*
 * Pairs an attachment with its message for viewing.
 */
package im.qchat.app.ui.chats

import im.qchat.core.Attachment
import im.qchat.core.Message

data class ViewerItem(val message: Message, val attachment: Attachment)
