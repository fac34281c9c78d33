/*
 * Lists the switchable launcher icons. Each entry has a lookup id, a display label, an alias and
 * two colours, background and mark, and `of` turns a stored id back into an entry.
 */
package im.qchat.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Переключаемые иконки лаунчера. */
enum class QAppIcon(val id: String, val label: String, val alias: String, val bg: Color, val mark: Color) {
    Quantum("quantum", "Quantum", ".IconQuantum", Color(0xFF050B14), Color(0xFF7DD3FC)),
    Sakura("sakura", "Sakura", ".IconSakura", Color(0xFF140810), Color(0xFFF9A8D4)),
    Aurora("aurora", "Aurora", ".IconAurora", Color(0xFF04110F), Color(0xFF5EEAD4)),
    Midnight("midnight", "Midnight", ".IconMidnight", Color(0xFF000000), Color(0xFF38BDF8)),
    Classic("classic", "Classic", ".IconClassic", Color(0xFF0EA5E9), Color(0xFFFFFFFF));

    companion object {
        /**
         * A null or unknown id matches no entry, so the result falls back to Quantum and is never
         * null.
         */
        fun of(id: String?): QAppIcon = entries.firstOrNull { it.id == id } ?: Quantum
    }
}
