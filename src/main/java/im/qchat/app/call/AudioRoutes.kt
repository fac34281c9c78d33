@file:JvmName("AudioRouteKt")

package im.qchat.app.call

/** User-facing label for a route; device routes fall back to a generic name when unnamed. */
fun routeLabel(r: AudioRoute): String = when (r.kind) {
    RouteKind.Earpiece -> "Phone"
    RouteKind.Speaker -> "Speaker"
    // Trimming makes a blank or whitespace-only name fall back too.
    RouteKind.Bluetooth -> r.name.trim().ifEmpty { "Bluetooth" }
    RouteKind.Wired -> "Wired headset"
    RouteKind.Other -> r.name.trim().ifEmpty { "Other" }
}

/** Distinct by id, sorted headset-first then by name. */
fun sortRoutes(routes: List<AudioRoute>): List<AudioRoute> =
    routes.distinctBy { it.id }.sortedWith(
        compareBy<AudioRoute> {
            // Bluetooth, wired, earpiece, speaker, other.
            when (it.kind) {
                RouteKind.Bluetooth -> 0
                RouteKind.Wired -> 1
                RouteKind.Earpiece -> 2
                RouteKind.Speaker -> 3
                RouteKind.Other -> 4
            }
        }.thenBy { it.name }
    )

/**
 * Earpiece and speaker alone give false; any other kind gives true.
 */
fun routesNeedPicker(routes: List<AudioRoute>): Boolean =
    routes.any { it.kind != RouteKind.Earpiece && it.kind != RouteKind.Speaker }

/** Speaker toggle: on speaker -> first non-speaker route in sorted order;
 *  otherwise -> the speaker route. Null when no such route exists. */
fun toggleSpeakerTarget(routes: List<AudioRoute>, current: AudioRoute?): AudioRoute? =
    if (current?.kind == RouteKind.Speaker) {
        // Example: routes [Speaker, Earpiece, Wired] while on speaker give Wired.
        sortRoutes(routes).firstOrNull { it.kind != RouteKind.Speaker }
    } else {
        // Unsorted, so the first speaker in input order is picked.
        routes.firstOrNull { it.kind == RouteKind.Speaker }
    }

/** Route for video: the speaker when there is no current route or it is the
 *  earpiece; otherwise null (keep the current route). */
fun routeForVideo(routes: List<AudioRoute>, current: AudioRoute?): AudioRoute? =
    if (current == null || current.kind == RouteKind.Earpiece) {
        routes.firstOrNull { it.kind == RouteKind.Speaker }
    } else {
        null
    }

private fun RouteKind.headset() = this == RouteKind.Bluetooth || this == RouteKind.Wired

/** Default audio route: a headset if present, else earpiece for an audio
 *  call or speaker for video. Null when the current route is a headset,
 *  when nothing fits, or when the result equals the current route. */
fun defaultRoute(routes: List<AudioRoute>, current: AudioRoute?, video: Boolean): AudioRoute? {
    // Once a headset is the current route this never moves audio away from it.
    if (current != null && current.kind.headset()) return null
    // Headsets win regardless of call type; sorting puts Bluetooth before wired.
    val target = sortRoutes(routes).firstOrNull { it.kind.headset() }
        ?: routes.firstOrNull { it.kind == (if (video) RouteKind.Speaker else RouteKind.Earpiece) }
    ?: return null
    // Null here means the target is already active, so callers skip switching.
    return if (current?.id == target.id) null else target
}
