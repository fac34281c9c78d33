/*
 * Defines a fixed set of line icons as QIconDef values. Each one is built by icon from a name and
 * one or more parts, and p makes each part from either an SVG path string or a rect or circle
 * shape. Every value is created once, when the QIcons object is first initialized. The all map
 * gives lookup by name for some of these icons and is built only when it is first read.
 */
package im.qchat.app.ui.components

object QIcons {
    /**
     * The 1.5-radius arcs round the four corners. H9 L5 20 V16.5 cuts the speech tail down to the
     * point 5,20 before the outline closes.
     */
    val chats: QIconDef = icon("chats", p("M4 5.5 A1.5 1.5 0 0 1 5.5 4 H18.5 A1.5 1.5 0 0 1 20 5.5 V15 A1.5 1.5 0 0 1 18.5 16.5 H9 L5 20 V16.5 H5.5 A1.5 1.5 0 0 1 4 15 Z"))
    val calls: QIconDef = icon("calls", p("M5 4 H8.5 L10 8.5 L8 10 A11 11 0 0 0 14 16 L15.5 14 L20 15.5 V19 A1 1 0 0 1 19 20 A15 15 0 0 1 4 5 A1 1 0 0 1 5 4 Z"))
    val video: QIconDef = icon("video", p(rect(3f, 6f, 13f, 12f, 2f)), p("M16 10.5 L21 7.5 V16.5 L16 13.5"))
    val contacts: QIconDef = icon("contacts", p(circle(12f, 8.5f, 3.5f)), p("M5 20 A7 7 0 0 1 19 20"))
    /**
     * Only settings and close pass strokeWidth. After the lowercase l, each coordinate pair is an
     * offset from the previous point, because SVG repeats the last command for extra pairs. The
     * offsets end at 10.8,5.3, and Z draws the final tooth edge back to 12,2.8, mirroring the
     * first step of +1.2,+2.5.
     */
    val settings: QIconDef = icon(
        "settings",
        p(circle(12f, 12f, 3f), 1.6f),
        p("M12 2.8 l1.2 2.5 2.7 -0.6 0.6 2.7 2.5 1.2 -1.3 2.4 1.3 2.4 -2.5 1.2 -0.6 2.7 -2.7 -0.6 -1.2 2.5 -1.2 -2.5 -2.7 0.6 -0.6 -2.7 -2.5 -1.2 1.3 -2.4 -1.3 -2.4 2.5 -1.2 0.6 -2.7 2.7 0.6 Z"),
        strokeWidth = 1.4f
    )
    val lock: QIconDef = icon("lock", p(rect(5f, 10.5f, 14f, 10f, 2f)), p("M8 10.5 V7.5 A4 4 0 0 1 16 7.5 V10.5"))
    val check: QIconDef = icon("check", p("M5 12.5 L10 17.5 L19 7"))
    val shield: QIconDef = icon("shield", p("M12 3 L19.5 6 V11.5 C19.5 16 16.3 19.4 12 21 C7.7 19.4 4.5 16 4.5 11.5 V6 Z"))
    /**
     * M12 17.2 V17.3 draws only a 0.1-unit segment beneath the bar that runs from y 10 to 14.5,
     * which gives the exclamation mark its dot.
     */
    val warning: QIconDef = icon("warning", p("M12 3.5 L21.5 20 H2.5 Z"), p("M12 10 V14.5 M12 17.2 V17.3"))
    val plus: QIconDef = icon("plus", p("M12 5 V19 M5 12 H19"))
    /**
     * The outline goes 4,12 to 20,4 to 14,20 to 11.5,13 and closes. The second path adds the inner
     * line from the fold vertex 11.5,13 to the tip 20,4, which the outline only touches at its
     * ends.
     */
    val send: QIconDef = icon("send", p("M4 12 L20 4 L14 20 L11.5 13 Z"), p("M11.5 13 L20 4"))
    val camera: QIconDef = icon("camera", p("M4 8 H7.5 L9 5.5 H15 L16.5 8 H20 V19 H4 Z"), p(circle(12f, 13f, 3.2f)))
    val mic: QIconDef = icon("mic", p(rect(9f, 3.5f, 6f, 11f, 3f)), p("M5.5 11.5 A6.5 6.5 0 0 0 18.5 11.5 M12 18 V21"))
    val micOff: QIconDef = icon(
        "micOff",
        p("M15 10 V6.5 A3 3 0 0 0 9.2 5.4 M9 9 V11.5 A3 3 0 0 0 13.9 13.8"),
        p("M5.5 11.5 A6.5 6.5 0 0 0 16.3 16.3 M18.5 11.5 A6.4 6.4 0 0 1 18 14 M12 18 V21 M4 4 L20 20")
    )
    val speaker: QIconDef = icon("speaker", p("M4 9.5 H8 L13 5 V19 L8 14.5 H4 Z"), p("M16.5 9 A4.5 4.5 0 0 1 16.5 15 M19 6.5 A8 8 0 0 1 19 17.5"))
    /**
     * Repeats the two parts of video and adds a slash from 3,3 to 21,21. micOff and bellOff end
     * with a 4,4 to 20,20 slash in the same way.
     */
    val videoOff: QIconDef = icon("videoOff", p(rect(3f, 6f, 13f, 12f, 2f)), p("M16 10.5 L21 7.5 V16.5 L16 13.5"), p("M3 3 L21 21"))
    val bluetooth: QIconDef = icon("bluetooth", p("M7 7.5 L17 16.5 L12 21 V3 L17 7.5 L7 16.5"))
    val headphones: QIconDef = icon(
        "headphones",
        p("M4 15 V12 A8 8 0 0 1 20 12 V15"),
        p("M4 14.5 H7 V20 H5.5 A1.5 1.5 0 0 1 4 18.5 Z M20 14.5 H17 V20 H18.5 A1.5 1.5 0 0 0 20 18.5 Z")
    )
    /**
     * Two radius-8 arcs face opposite ways. The second path puts an arrowhead at each arc's end:
     * 18,3 down to 6.5 then left to 14.5 meets the first arc at 18,6.5, and 6,21 up to 17.5 meets
     * the second.
     */
    val flip: QIconDef = icon("flip", p("M4 12 A8 8 0 0 1 18 6.5 M20 12 A8 8 0 0 1 6 17.5"), p("M18 3 V6.5 H14.5 M6 21 V17.5 H9.5"))
    val hangup: QIconDef = icon("hangup", p("M3 13.5 A13 13 0 0 1 21 13.5 L20 16.5 L16 15.5 L15.5 13 A9 9 0 0 0 8.5 13 L8 15.5 L4 16.5 Z"))
    val relay: QIconDef = icon(
        "relay",
        p(circle(5f, 12f, 2f)),
        p(circle(19f, 12f, 2f)),
        p(rect(9.5f, 9.5f, 5f, 5f, 1f)),
        p("M7 12 H9.5 M14.5 12 H17")
    )
    val file: QIconDef = icon("file", p("M6 3 H14 L19 8 V21 H6 Z"), p("M14 3 V8 H19"))
    val download: QIconDef = icon("download", p("M12 4 V15 M7.5 10.5 L12 15 L16.5 10.5 M5 19.5 H19"))
    val back: QIconDef = icon("back", p("M15 5 L8 12 L15 19"))
    val search: QIconDef = icon("search", p(circle(11f, 11f, 6.5f)), p("M16 16 L20 20"))
    val qr: QIconDef = icon(
        "qr",
        p(rect(4f, 4f, 6f, 6f, 1f)),
        p(rect(14f, 4f, 6f, 6f, 1f)),
        p(rect(4f, 14f, 6f, 6f, 1f)),
        p("M14 14 H16 V16 M20 14 V20 H18 M14 18 V20 H16")
    )
    val timer: QIconDef = icon("timer", p(circle(12f, 13f, 7.5f)), p("M12 9 V13 L14.5 15 M10 3 H14"))
    val backspace: QIconDef = icon("backspace", p("M8.5 5 H20 V19 H8.5 L3 12 Z"), p("M11.5 9.5 L16 14.5 M16 9.5 L11.5 14.5"))
    val reply: QIconDef = icon("reply", p("M9.5 6.5 L4.5 11.5 L9.5 16.5"), p("M4.5 11.5 H14 A5.5 5.5 0 0 1 19.5 17 V19"))
    val image: QIconDef = icon(
        "image",
        p(rect(3.5f, 5f, 17f, 14f, 2f)),
        p("M3.5 16 L8.5 11.5 L12.5 15 L15 12.5 L20.5 17"),
        p(circle(15.5f, 9.5f, 1.5f))
    )
    /**
     * Uses exactly the same body path as speaker, but replaces its two arcs with crossed lines
     * between x 16.5 and 21.
     */
    val muted: QIconDef = icon("muted", p("M4 9.5 H8 L13 5 V19 L8 14.5 H4 Z"), p("M16.5 9.5 L21 14 M21 9.5 L16.5 14"))
    val block: QIconDef = icon("block", p(circle(12f, 12f, 8f)), p("M6.5 6.5 L17.5 17.5"))
    val more: QIconDef = icon("more", p(circle(12f, 5.5f, 0.9f)), p(circle(12f, 12f, 0.9f)), p(circle(12f, 18.5f, 0.9f)))
    /**
     * Passes 3.2 for strokeWidth, while settings passes 1.4. The two lines run corner to corner
     * between 4 and 20.
     */
    val close: QIconDef = icon("close", p("M4 4 L20 20 M20 4 L4 20"), strokeWidth = 3.2f)
    val phone: QIconDef = icon("phone", p(rect(7f, 3f, 10f, 18f, 2f)), p("M11 18 H13"))
    val laptop: QIconDef = icon("laptop", p(rect(5f, 5.5f, 14f, 10f, 1.5f)), p("M3 18.5 H21"))
    val group: QIconDef = icon(
        "group",
        p(circle(9f, 9f, 3f)),
        p("M3.5 19 A5.5 5.5 0 0 1 14.5 19"),
        p(circle(16.5f, 8.5f, 2.5f)),
        p("M16 13.5 A5 5 0 0 1 20.5 18.5")
    )
    val grid: QIconDef = icon(
        "grid",
        p(rect(4f, 4f, 7f, 7f, 1.5f)),
        p(rect(13f, 4f, 7f, 7f, 1.5f)),
        p(rect(4f, 13f, 7f, 7f, 1.5f)),
        p(rect(13f, 13f, 7f, 7f, 1.5f))
    )
    val spotlight: QIconDef = icon(
        "spotlight",
        p(rect(3.5f, 3.5f, 17f, 11f, 1.5f)),
        p(rect(3.5f, 17f, 4.5f, 3.5f, 1f)),
        p(rect(9.75f, 17f, 4.5f, 3.5f, 1f)),
        p(rect(16f, 17f, 4.5f, 3.5f, 1f))
    )
    val pin: QIconDef = icon("pin", p("M9 4 H15 M10 4 V10 L7 14 H17 L14 10 V4"), p("M12 14 V20.5"))
    val edit: QIconDef = icon("edit", p("M5 19 L5.5 15.5 L15.5 5.5 L18.5 8.5 L8.5 18.5 Z"), p("M13.5 7.5 L16.5 10.5"))

    val add: QIconDef = icon("add", p(circle(12f, 12f, 8.5f)), p("M12 8 V16 M8 12 H16"))
    val gallery: QIconDef = icon(
        "gallery",
        p(rect(6.5f, 3.5f, 14f, 12f, 2f)),
        p("M3.5 8 V18.5 A2 2 0 0 0 5.5 20.5 H16"),
        p("M6.5 13 L10.5 9.5 L14 12.5 L16 10.5 L20.5 14.5")
    )
    val background: QIconDef = icon(
        "background",
        p(rect(3.5f, 3.5f, 17f, 17f, 2f)),
        p("M3.5 15.5 L8.5 11 L13 15 L15.5 12.5 L20.5 17"),
        p(circle(15.5f, 8.5f, 1.5f))
    )
    val message: QIconDef = icon("message", p("M4 6 A2 2 0 0 1 6 4 H18 A2 2 0 0 1 20 6 V15 A2 2 0 0 1 18 17 H10 L6 20.5 V17 H6 A2 2 0 0 1 4 15 Z"))
    val users: QIconDef = icon(
        "users",
        p(circle(9f, 8.5f, 3f)),
        p("M3.5 19 A5.5 5.5 0 0 1 14.5 19"),
        p("M15 5.8 A3 3 0 0 1 15 11.2 M17 14 A5.5 5.5 0 0 1 20.5 19")
    )
    val bellOff: QIconDef = icon(
        "bellOff",
        p("M8.5 5.2 A6 6 0 0 1 18 10 V14 L19.5 16.5 H9 M6.2 8.5 A6 6 0 0 0 6 10 V14 L4.5 16.5 H13"),
        p("M10 19.5 A2.2 2.2 0 0 0 14 19.5 M4 4 L20 20")
    )
    val leave: QIconDef = icon("leave", p("M10 4 H5.5 A1.5 1.5 0 0 0 4 5.5 V18.5 A1.5 1.5 0 0 0 5.5 20 H10"), p("M10 12 H20 M16.5 8 L20.5 12 L16.5 16"))
    /**
     * The arc sets the large-arc flag to 1, so it sweeps the long way round from 19.5,12 to
     * 17,6.4. This leaves a gap at the top right, where the arrowhead path ending at 13.7,6.8
     * sits.
     */
    val refresh: QIconDef = icon("refresh", p("M19.5 12 A7.5 7.5 0 1 1 17 6.4"), p("M17.5 3 V6.8 H13.7"))
    /**
     * The first path draws the lid and handle. The second draws the can, which tapers from x 6.5
     * to 17.5 at the top down to 7.5 to 16.5 at y 20, plus two inner strokes.
     */
    val trash: QIconDef = icon("trash", p("M4.5 6.5 H19.5 M9.5 6.5 V4.5 H14.5 V6.5"), p("M6.5 6.5 L7.5 20 H16.5 L17.5 6.5 M10 10.5 V16 M14 10.5 V16"))

    // Icons keyed by their name.
    val all: Map<String, QIconDef> by lazy {
        // Only the 31 icons listed here become keys. Icons such as videoOff, phone, group or trash
        // are absent, so looking up their names returns null. If two icons shared a name,
        // associateBy would keep the later one.
        listOf(
            chats, calls, video, contacts, settings, lock, check, shield, warning, plus,
            send, camera, mic, micOff, speaker, flip, hangup, relay, file, download, back,
            search, qr, timer, backspace, close, reply, image, muted, block, more
        ).associateBy { it.name }
    }
}
