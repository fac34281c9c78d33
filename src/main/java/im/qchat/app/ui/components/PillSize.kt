/*
 * Enumerates the two pill sizes, Sm and Md, with no attached values.
 */
package im.qchat.app.ui.components

enum class PillSize { Sm, Md }
