/*
 * Shared icon definitions for the voice controls, each built from path-data parts.
 */
package im.qchat.app.ui.chats

import im.qchat.app.ui.components.IconPart
import im.qchat.app.ui.components.QIconDef

object VoiceIcons {
    val play = QIconDef("play", listOf(IconPart("M8 5.5 L18.5 12 L8 18.5 Z")))
    /**
     * Pause is two vertical strokes and passes 2.4f as QIconDef's third argument.
     */
    val pause =
        QIconDef(
            "pause",
            listOf(IconPart("M8.5 5.5 V18.5 M15.5 5.5 V18.5")),
            2.4f,
        )
    /**
     * Trash has three parts: lid with handle, body, and two inner lines.
     */
    val trash =
        QIconDef(
            "trash",
            listOf(
                IconPart("M4.5 7 H19.5 M9.5 7 V4.5 H14.5 V7"),
                IconPart("M6.5 7 L7.5 20 H16.5 L17.5 7"),
                IconPart("M10.5 11 V16 M13.5 11 V16"),
            ),
        )
}
