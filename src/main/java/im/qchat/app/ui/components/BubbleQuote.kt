/*
 * Pairs an author string with a text string as a value with structural equality.
 */
package im.qchat.app.ui.components

data class BubbleQuote(val author: String, val text: String)
