package im.qchat.app.call

/** A selectable audio route. */
data class AudioRoute(val id: String, val kind: RouteKind, val name: String)
