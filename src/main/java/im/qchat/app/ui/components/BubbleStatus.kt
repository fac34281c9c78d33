/*
 * Lists five states in declaration order: Sending, Sent, Delivered, Read and Failed.
 */
package im.qchat.app.ui.components

enum class BubbleStatus { Sending, Sent, Delivered, Read, Failed }
