/*
 * Keeps app settings in one private SharedPreferences file, reached through a single lazily
 * created instance. Each setting pairs a private MutableStateFlow, seeded from the stored value
 * when the instance is built, with a public read-only StateFlow and a setter. Every setter writes
 * with apply() and then updates the flow, so observers see the change at once while the disk write
 * finishes in the background. Lists and sets are stored as comma-joined strings and read back by
 * splitting and dropping blank parts. The appearance and notification sub-preferences share the
 * same store.
 */
package im.qchat.app.ui.settings

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Persisted app settings.
 * Each flow starts from the stored value and is updated by its setter.
 */
class AppPrefs private constructor(private val sp: SharedPreferences) {
    /**
     * Keys in this file's store. Only MAX_STICKER_RECENTS is public, so callers can know the cap
     * that addRecentSticker applies.
     */
    companion object {
        private const val FILE = "qchat_app_prefs"
        private const val K_SCREEN = "screen_security"
        private const val K_KEYBOARD = "incognito_keyboard"
        private const val K_LOCK = "app_lock"
        private const val K_TIMER = "default_disappearing_timer"
        private const val K_LOCK_AFTER = "app_lock_after_seconds"
        private const val K_STICKER_RECENTS = "sticker_recents"
        private const val K_STICKER_ORDER = "sticker_pack_order" // pack ids, in display order
        private const val K_STICKER_HIDDEN = "sticker_packs_hidden" // comma-joined hidden pack ids
        const val MAX_STICKER_RECENTS = 24
        private const val K_VOICE_HINT = "voice_hint_seen"
        private const val K_UNIFIED_PUSH = "unified_push"
        private const val K_BACKGROUND_ASKED = "background_asked"
        private const val K_FULL_SCREEN_ASKED = "full_screen_asked"
        private const val K_USERNAME_ASKED = "username_asked"
        private const val K_RELAY = "always_relay_calls"
        private const val K_NEW_ADMINS = "new_members_admins" // comma-joined group ids

        /**
         * Volatile, so a thread that skips the lock in of() still sees a fully built instance.
         */
        @Volatile
        private var instance: AppPrefs? = null

        /**
         * Double-checked locking: the outer check avoids the lock once the instance exists, and
         * the inner check stops two racing first calls from building two instances.
         */
        fun of(context: Context): AppPrefs =
            instance ?: synchronized(this) {
                // The application context is used, so the cached instance never keeps a reference
                // to the caller's context.
                instance ?: AppPrefs(context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE))
                    .also { instance = it }
            }
    }

    /** Sub-preferences backed by the same store. */
    val appearance: AppearancePrefs = AppearancePrefs(sp)
    val notifications = NotificationPrefs(sp)

    /**
     * Reads the stored value only once, at construction. Edits made to the file other than through
     * these setters are not reflected in the flow.
     */
    private fun flag(key: String, default: Boolean) = MutableStateFlow(sp.getBoolean(key, default))
    /**
     * A missing key yields "" and then [""], which the blank filter turns into an empty list. For
     * example, "a,,b" reads back as [a, b].
     */
    private fun list(key: String): List<String> =
        sp.getString(key, null).orEmpty().split(',').filter { it.isNotBlank() }
    /**
     * The store is written before the flow is set, so a collector that reacts by reading the store
     * already sees the new value in memory.
     */
    private fun put(key: String, v: Boolean, flow: MutableStateFlow<Boolean>) {
        sp.edit().putBoolean(key, v).apply()
        flow.value = v
    }
    /**
     * Screen security and incognito keyboard default to on. App lock and call relaying default to
     * off.
     */
    private val _screenSecurity = flag(K_SCREEN, true)
    private val _incognitoKeyboard = flag(K_KEYBOARD, true)
    private val _appLock = flag(K_LOCK, false)
    private val _alwaysRelayCalls = flag(K_RELAY, false)
    val screenSecurity: StateFlow<Boolean> = _screenSecurity
    val incognitoKeyboard: StateFlow<Boolean> = _incognitoKeyboard
    val appLock: StateFlow<Boolean> = _appLock
    /** Whether calls are always relayed. */
    val alwaysRelayCalls: StateFlow<Boolean> = _alwaysRelayCalls
    /**
     * Falls back to "off" when the key is absent.
     */
    private val _defaultTimer = MutableStateFlow(sp.getString(K_TIMER, "off") ?: "off")
    /** Default disappearing-message timer (off/1h/1d/1w/4w). */
    val defaultTimer: StateFlow<String> = _defaultTimer
    /** Seconds in background after which the app locks again. */
    private val _lockAfter = MutableStateFlow(sp.getInt(K_LOCK_AFTER, 60))
    val lockAfter: StateFlow<Int> = _lockAfter
    /** Most-recently-used sticker keys, newest first. */
    private val _stickerRecents = MutableStateFlow(list(K_STICKER_RECENTS))
    val stickerRecents: StateFlow<List<String>> = _stickerRecents

    fun setScreenSecurity(v: Boolean) = put(K_SCREEN, v, _screenSecurity)
    fun setIncognitoKeyboard(v: Boolean) = put(K_KEYBOARD, v, _incognitoKeyboard)
    fun setAppLock(v: Boolean) = put(K_LOCK, v, _appLock)
    fun setAlwaysRelayCalls(v: Boolean) = put(K_RELAY, v, _alwaysRelayCalls)
    fun setDefaultTimer(v: String) {
        sp.edit().putString(K_TIMER, v).apply()
        _defaultTimer.value = v
    }
    /**
     * Unknown or "off" values map to 0u. For example, "1d" gives 86400u and "4w" gives 28 × 86400
     * = 2,419,200u.
     */
    val defaultTimerSeconds: UInt
        get() = when (_defaultTimer.value) {
            "1h" -> 3600u; "1d" -> 86400u; "1w" -> 604_800u; "4w" -> 2_419_200u; else -> 0u
        }
    fun setLockAfter(seconds: Int) {
        sp.edit().putInt(K_LOCK_AFTER, seconds).apply()
        _lockAfter.value = seconds
    }

    /** Move [key] to the front of the recents, capping the list length. */
    fun addRecentSticker(key: String) {
        // Removing the key before prepending keeps entries unique. For example, with [a, b, c],
        // adding b gives [b, a, c]. Once the list is 24 long, adding a new key drops the last
        // entry.
        val next = (listOf(key) + _stickerRecents.value.filter { it != key }).take(MAX_STICKER_RECENTS)
        sp.edit().putString(K_STICKER_RECENTS, next.joinToString(",")).apply()
        _stickerRecents.value = next
    }
    /**
     * Removes the key rather than storing "", and list() reads both as empty.
     */
    fun clearRecentStickers() {
        sp.edit().remove(K_STICKER_RECENTS).apply()
        _stickerRecents.value = emptyList()
    }

    /** Custom display order of sticker packs (pack ids). */
    private val _stickerPackOrder = MutableStateFlow(list(K_STICKER_ORDER))
    val stickerPackOrder: StateFlow<List<String>> = _stickerPackOrder
    /**
     * Ids are stored exactly as given, in the given order.
     */
    fun setStickerPackOrder(ids: List<String>) {
        sp.edit().putString(K_STICKER_ORDER, ids.joinToString(",")).apply()
        _stickerPackOrder.value = ids
    }

    /** Hidden sticker packs (pack ids). */
    private val _hiddenStickerPacks = MutableStateFlow(list(K_STICKER_HIDDEN).toSet())
    val hiddenStickerPacks: StateFlow<Set<String>> = _hiddenStickerPacks
    fun setStickerPackHidden(id: String, hidden: Boolean) {
        // Set arithmetic makes repeated calls harmless: hiding an already hidden id, or showing
        // one that is not hidden, leaves the set unchanged.
        val next = if (hidden) _hiddenStickerPacks.value + id else _hiddenStickerPacks.value - id
        sp.edit().putString(K_STICKER_HIDDEN, next.joinToString(",")).apply()
        _hiddenStickerPacks.value = next
    }

    /** Groups (hex ids) whose members added from now on are made admins; no group setting holds this. */
    private val _newAdminGroups = MutableStateFlow(list(K_NEW_ADMINS).toSet())
    val newAdminGroups: StateFlow<Set<String>> = _newAdminGroups
    /**
     * Works the same way as setStickerPackHidden, with group ids as members.
     */
    fun setNewMembersAreAdmins(groupId: String, on: Boolean) {
        val next = if (on) _newAdminGroups.value + groupId else _newAdminGroups.value - groupId
        sp.edit().putString(K_NEW_ADMINS, next.joinToString(",")).apply()
        _newAdminGroups.value = next
    }

    /** Whether the one-time voice message hint has been seen. */
    private val _voiceHintSeen = flag(K_VOICE_HINT, false)
    val voiceHintSeen: StateFlow<Boolean> = _voiceHintSeen
    /**
     * This setter can only set the flag to true. No setter here turns it off again.
     */
    fun setVoiceHintSeen() = put(K_VOICE_HINT, true, _voiceHintSeen)

    /** Whether push delivery goes over UnifiedPush. */
    private val _useUnifiedPush = flag(K_UNIFIED_PUSH, false)
    /** One-time ask flags. */
    private val _backgroundAsked = flag(K_BACKGROUND_ASKED, false)
    /**
     * Both flags default to off. The background ask, like the other ask flags, only has a setter
     * that turns it on.
     */
    val useUnifiedPush: StateFlow<Boolean> = _useUnifiedPush
    val backgroundAsked: StateFlow<Boolean> = _backgroundAsked
    fun setUseUnifiedPush(v: Boolean) = put(K_UNIFIED_PUSH, v, _useUnifiedPush)
    fun setBackgroundAsked() = put(K_BACKGROUND_ASKED, true, _backgroundAsked)

    /** Whether the full-screen ask has been shown. */
    private val _fullScreenAsked = flag(K_FULL_SCREEN_ASKED, false)
    /** Whether the username ask has been shown. */
    private val _usernameAsked = flag(K_USERNAME_ASKED, false)
    val fullScreenAsked: StateFlow<Boolean> = _fullScreenAsked
    val usernameAsked: StateFlow<Boolean> = _usernameAsked
    /**
     * One-way setters that mark each ask as shown.
     */
    fun setFullScreenAsked() = put(K_FULL_SCREEN_ASKED, true, _fullScreenAsked)
    fun setUsernameAsked() = put(K_USERNAME_ASKED, true, _usernameAsked)
}
