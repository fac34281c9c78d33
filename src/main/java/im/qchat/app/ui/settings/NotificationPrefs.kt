package im.qchat.app.ui.settings

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Device-local notification configuration, one place.
 *
 * Alerts are split by kind of conversation: one-to-one messages and groups each keep their own
 * settings, and a single chat can override them.
 */
enum class PreviewMode(val id: String, val label: String) {
    Full("full", "Name and message"),
    /** What a fresh install and a reset start with. */
    Sender("sender", "Name only"),
    None("none", "No name or message"),
    ;

    companion object {
        /**
         * Returns null for a missing or unknown id, so callers choose their own fallback.
         */
        fun of(id: String?) = entries.firstOrNull { it.id == id }
    }
}

/**
 * Every change is written to [SharedPreferences] and also published on the matching [StateFlow].
 */
class NotificationPrefs(private val sp: SharedPreferences) {
    private companion object {
        /** No custom tone selected. */
        const val DEFAULT_TONE = "default"

        /**
         * A tone containing this character splits into more than three fields, and chat() then
         * treats the rule as absent.
         */
        const val SEP = "\u0001"
        const val K_MODE = "notification_preview_mode"

        /** Legacy boolean preview opt-in, superseded by [K_MODE] and read only for migration. */
        const val K_OLD_PREVIEWS = "notification_previews"
        const val K_TONES = "notif_conversation_tones"
        const val P_MSG = "notif_msg_"
        const val P_GROUP = "notif_group_"
        const val P_CHAT = "notif_chat_"
    }

    /**
     * A stored mode wins. Otherwise, with neither key present, the result is Sender, the same
     * value reset() publishes.
     */
    private val _previewMode = MutableStateFlow(
        PreviewMode.of(sp.getString(K_MODE, null))
            // Migration. Only an explicit existing opt-in carries over to full previews.
            ?: if (sp.getBoolean(K_OLD_PREVIEWS, false)) PreviewMode.Full else PreviewMode.Sender,
    )
    private val _messages = MutableStateFlow(read(P_MSG))
    private val _groups = MutableStateFlow(read(P_GROUP))
    private val _conversationTones = MutableStateFlow(sp.getBoolean(K_TONES, true))

    val previewMode: StateFlow<PreviewMode> = _previewMode
    val messages: StateFlow<AlertPrefs> = _messages
    val groups: StateFlow<AlertPrefs> = _groups
    val conversationTones: StateFlow<Boolean> = _conversationTones

    /**
     * Written with apply(), so disk is updated asynchronously while the flow changes at once.
     */
    fun setPreviewMode(m: PreviewMode) { sp.edit().putString(K_MODE, m.id).apply(); _previewMode.value = m }

    /** The one global switch for per-conversation tones. */
    fun setConversationTones(v: Boolean) { sp.edit().putBoolean(K_TONES, v).apply(); _conversationTones.value = v }

    fun alerts(group: Boolean): AlertPrefs = (if (group) _groups else _messages).value

    fun setAlerts(group: Boolean, a: AlertPrefs) {
        val p = if (group) P_GROUP else P_MSG
        // A null tone is stored as DEFAULT_TONE, and read() maps it back to null.
        sp.edit()
            .putString(p + "tone", a.tone ?: DEFAULT_TONE)
            .putBoolean(p + "vibrate", a.vibrate)
            .putBoolean(p + "high", a.highPriority)
            .putBoolean(p + "reactions", a.reactions)
            .apply()
        (if (group) _groups else _messages).value = a
    }

    fun version(group: Boolean): Int = sp.getInt((if (group) P_GROUP else P_MSG) + "version", 0)

    /**
     * The first bump stores and returns 1. reset() keeps version keys, so counting continues from
     * the old value.
     */
    fun bumpVersion(group: Boolean): Int {
        val v = version(group) + 1
        sp.edit().putInt((if (group) P_GROUP else P_MSG) + "version", v).apply()
        return v
    }

    /** A chat's own rule, stored as tone, vibrate flag and version joined by [SEP]; null if absent or malformed. */
    fun chat(key: String): ChatAlert? {
        val raw = sp.getString(P_CHAT + key, null) ?: return null
        val f = raw.split(SEP)
        if (f.size != 3) return null
        // An unparsable version becomes 0 instead of dropping the whole rule.
        return ChatAlert(f[0].takeUnless { it == DEFAULT_TONE }, f[1] == "1", f[2].toIntOrNull() ?: 0)
    }

    fun setChat(key: String, a: ChatAlert?) {
        if (a == null) sp.edit().remove(P_CHAT + key).apply()
        else sp.edit()
            .putString(P_CHAT + key, listOf(a.tone ?: DEFAULT_TONE, if (a.vibrate) "1" else "0", a.version).joinToString(SEP))
            .apply()
    }

    /** Every chat with its own rule. */
    fun customChats(): List<String> = sp.all.keys.filter { it.startsWith(P_CHAT) }.map { it.removePrefix(P_CHAT) }

    /** Back to the defaults. Does not reach the OS channels. */
    fun reset() {
        val e = sp.edit()
        // Keys ending in "version" survive the reset, so version counters never restart.
        sp.all.keys.filter {
            it.startsWith(P_CHAT) ||
                ((it.startsWith(P_MSG) || it.startsWith(P_GROUP)) && !it.endsWith("version"))
        }.forEach(e::remove)
        // Include the legacy opt-in and tone override too, so an older install's explicit full-preview
        // consent cannot immediately re-enable what the user has switched off.
        e.remove(K_MODE).remove(K_OLD_PREVIEWS).remove(K_TONES).apply()
        _previewMode.value = PreviewMode.Sender
        _messages.value = AlertPrefs()
        _groups.value = AlertPrefs()
        _conversationTones.value = true
    }

    /**
     * With no stored keys, tone is null and every flag is true, matching AlertPrefs() as published
     * by reset().
     */
    private fun read(p: String) = AlertPrefs(
        sp.getString(p + "tone", DEFAULT_TONE)?.takeUnless { it == DEFAULT_TONE },
        sp.getBoolean(p + "vibrate", true),
        sp.getBoolean(p + "high", true),
        sp.getBoolean(p + "reactions", true),
    )
}
