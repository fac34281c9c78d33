/*
 * Holds menu icon definitions, each a QIconDef made from a name string and an ordered list of
 * IconPart path strings, created once when the object is first accessed.
 */
package im.qchat.app.ui.chats

import im.qchat.app.ui.components.IconPart
import im.qchat.app.ui.components.QIconDef

// Menu icons.
object FocusIcons {
    val forward = QIconDef("forward", listOf(
        IconPart(pathData = "M14.5 6.5 L19.5 11.5 L14.5 16.5"),
        IconPart(pathData = "M19.5 11.5 H10 A5.5 5.5 0 0 0 4.5 17 V19"),
    ))
    val copy = QIconDef("copy", listOf(
        IconPart(pathData = "M10 8 H18 A1.5 1.5 0 0 1 19.5 9.5 V18.5 A1.5 1.5 0 0 1 18 20 H10 A1.5 1.5 0 0 1 8.5 18.5 V9.5 A1.5 1.5 0 0 1 10 8 Z"),
        IconPart(pathData = "M15.5 8 V5.5 A1.5 1.5 0 0 0 14 4 H6 A1.5 1.5 0 0 0 4.5 5.5 V14.5 A1.5 1.5 0 0 0 6 16 H8.5"),
    ))
    val edit = QIconDef("edit", listOf(
        IconPart(pathData = "M15.5 4.5 L19.5 8.5 L9 19 H5 V15 Z"),
        IconPart(pathData = "M13 7 L17 11"),
    ))
    /**
     * The second part draws two separate strokes, because each M command in path data starts a new
     * subpath.
     */
    val info = QIconDef("info", listOf(
        IconPart(pathData = "M3.5 12 A8.5 8.5 0 1 0 20.5 12 A8.5 8.5 0 1 0 3.5 12 Z"),
        IconPart(pathData = "M12 11 V16.5 M12 7.6 V7.7"),
    ))
    /**
     * The only icon here with three parts; its first part also uses a second M to begin a separate
     * subpath.
     */
    val trash = QIconDef("trash", listOf(
        IconPart(pathData = "M4.5 7 H19.5 M9.5 7 V4.5 H14.5 V7"),
        IconPart(pathData = "M6.5 7 L7.5 20 H16.5 L17.5 7"),
        IconPart(pathData = "M10.5 11 V16 M13.5 11 V16"),
    ))
}
