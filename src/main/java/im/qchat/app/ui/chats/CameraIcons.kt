/*
 * Defines the camera screen's flash, flash-off and flip icons as QIconDef values built from
 * SVG-style path strings.
 */
package im.qchat.app.ui.chats

import im.qchat.app.ui.components.IconPart
import im.qchat.app.ui.components.QIconDef

/**
 * Camera screen-local icons.
 */
private object CameraIcons {
    val flash = QIconDef(
        "flash",
        listOf(IconPart("M13.5 3 L5.5 13.5 H11.5 L10.5 21 L18.5 10.5 H12.5 Z")),
    )

    /**
     * Reuses the flash bolt path and adds a diagonal stroke from corner to corner across it.
     */
    val flashOff = QIconDef(
        "flashOff",
        listOf(
            IconPart("M13.5 3 L5.5 13.5 H11.5 L10.5 21 L18.5 10.5 H12.5 Z"),
            IconPart("M4 4 L20 20"),
        ),
    )

    /**
     * Made of two parts, each an arc plus its arrowhead path.
     */
    val flip = QIconDef(
        "flip",
        listOf(
            IconPart("M4.5 10 A7.5 7.5 0 0 1 18 7 M18 3.5 V7 H14.5"),
            IconPart("M19.5 14 A7.5 7.5 0 0 1 6 17 M6 20.5 V17 H9.5"),
        ),
    )
}
