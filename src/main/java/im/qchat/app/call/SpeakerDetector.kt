/*
 * Tracks who is speaking from periodic audio-level samples. sample marks a participant loud after
 * onset consecutive samples at or above threshold. It keeps the active speaker until they have
 * been quiet for more than holdMs, and it hands the role to whoever outranked them for onset
 * samples in a row. Streaks are dropped for participants missing from a sample, but lastLoud
 * entries are kept.
 */
package im.qchat.app.call

class SpeakerDetector(
    private val threshold: Float = 0.05f,
    private val onset: Int = 2,
    private val holdMs: Long = 1_500L,
) {
    var active: String? = null
        private set
    var speaking: Set<String> = emptySet()
        private set

    private val loudStreak = HashMap<String, Int>()
    private val louderStreak = HashMap<String, Int>()
    private val lastLoud = HashMap<String, Long>()

    fun lastSpoke(id: String): Long = lastLoud[id] ?: 0L

    fun sample(levels: Map<String, Float>, nowMs: Long): String? {
        loudStreak.keys.retainAll(levels.keys)
        louderStreak.keys.retainAll(levels.keys)
        if (active != null && active !in levels) active = null
        for ((id, level) in levels) {
            if (level >= threshold) {
                lastLoud[id] = nowMs
                loudStreak[id] = (loudStreak[id] ?: 0) + 1
            } else {
                loudStreak[id] = 0
            }
        }
        // Drop the active speaker once they have been quiet longer than the hold time.
        if (active != null && nowMs - (lastLoud[active] ?: 0L) > holdMs) active = null
        val current = active
        // With no active speaker the bar is 0, so any level at or above threshold builds a streak.
        val currentLevel = current?.let { levels[it] } ?: 0f
        for ((id, level) in levels) {
            louderStreak[id] = when {
                id == active -> 0
                // Example with the defaults: levels of 0.3 against an active speaker at 0.2 on two
                // samples give a streak of 2, which reaches onset, so that participant takes over.
                level >= threshold && level > currentLevel -> (louderStreak[id] ?: 0) + 1
                else -> 0
            }
        }
        // The loudest participant that outranked the active one for `onset` samples takes over.
        val challenger = levels
            .filter { (louderStreak[it.key] ?: 0) >= onset }
            .maxByOrNull { it.value }?.key
        if (challenger != null) {
            active = challenger
            louderStreak.clear()
        }
        val loud = levels.keys.filter { (loudStreak[it] ?: 0) >= onset }.toSet()
        // The active speaker is always included in speaking, even before their own loud streak
        // reaches onset.
        speaking = loud + listOfNotNull(active)
        return active
    }

    fun reset() {
        loudStreak.clear()
        louderStreak.clear()
        lastLoud.clear()
        active = null
        speaking = emptySet()
    }
}
