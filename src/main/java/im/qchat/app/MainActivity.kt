package im.qchat.app

import android.app.KeyguardManager
import android.content.LocusId
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalFocusManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import im.qchat.app.call.CallNotifications
import im.qchat.app.call.CallPhase
import im.qchat.app.call.GroupPhase
import im.qchat.app.lock.AppLock
import im.qchat.app.lock.LockAuth
import im.qchat.app.lock.rememberLockedLifecycleOwner
import im.qchat.app.notify.Foreground
import im.qchat.app.notify.Notifier
import im.qchat.app.ui.chats.ClockStyle
import im.qchat.app.ui.chats.SecureScreen
import im.qchat.app.ui.groups.GroupLinks
import im.qchat.app.ui.onboarding.OnboardingViewModel
import im.qchat.app.ui.settings.AppPrefs
import im.qchat.app.ui.theme.ProvideQText
import im.qchat.app.ui.theme.QTheme
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    internal val onboarding: OnboardingViewModel by viewModels()

    /** Latest "should the call show over the keyguard?" inputs, kept here
     *  for [applyCallWindowFlags]. */
    internal var callUiLive = false
    internal var callUiRinging = false
    private var callScreenShown = false

    /**
     * Show the call screen over the keyguard only while a call is live and
     * its screen is on top; turn the screen on only while it is ringing.
     */
    internal fun applyCallWindowFlags() {
        val showWhenLocked = callUiLive && callScreenShown
        val turnScreenOn = showWhenLocked && callUiRinging
        // Android 8.1+ has activity-level setters. Below that, both window flags are added or
        // cleared together, following `showWhenLocked` alone.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(showWhenLocked)
            setTurnScreenOn(turnScreenOn)
        } else {
            val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            if (showWhenLocked) window.addFlags(flags) else window.clearFlags(flags)
        }
    }

    /**
     * Navigation off the call screen: runs [go] right away, or, while the
     * keyguard is locked, only once it has been dismissed.
     */
    fun leaveCallUi(go: () -> Unit) {
        val km = getSystemService(KeyguardManager::class.java)
        if (km != null && km.isKeyguardLocked) {
            km.requestDismissKeyguard(
                this,
                object : KeyguardManager.KeyguardDismissCallback() {
                    // By the time dismissal succeeds the activity may be finishing or destroyed,
                    // so `go` runs on the UI thread and only while the activity is alive.
                    override fun onDismissSucceeded() { runOnUiThread { if (!isFinishing && !isDestroyed) go() } }
                },
            )
        } else {
            go()
        }
    }

    internal lateinit var lockAuth: LockAuth

    // Taps on a chat notification (peer id).
    internal val openFromNotification = MutableSharedFlow<String>(
        replay = 1,
        extraBufferCapacity = 4,
    )
    // Taps on a call notification.
    internal val openCall = MutableSharedFlow<String>(
        replay = 1,
        extraBufferCapacity = 4,
    )
    // Validated screen routes from notification taps (see [screenFrom]).
    internal val openScreen = MutableSharedFlow<String>(
        replay = 1,
        extraBufferCapacity = 4,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        lockAuth = LockAuth(this)
        val prefs = AppPrefs.of(this)
        lifecycleScope.launch {
            // The combined values are only a trigger; `applySecureFlag` rereads all current values
            // itself.
            combine(prefs.screenSecurity, AppLock.locked, SecureScreen.holds) { _, _, _ -> }
                .collect { applySecureFlag() }
        }
        if (Build.VERSION.SDK_INT >= 33) {
            lifecycleScope.launch {
                // On Android 13+ the recents screenshot follows the App Lock pref directly. Older
                // versions use `hideThumbnail` in `onPause` instead.
                prefs.appLock.collect { setRecentsScreenshotEnabled(!it) }
            }
        }
        // Keep the keyguard window flags (and the screen on in video calls) in step with the calls.
        lifecycleScope.launch {
            val core = (application as QChatApp).core
            combine(core.calls.state, core.groupCalls.state) { call, group -> call to group }
                .collect { (call, group) -> applyCallWindow(call, group) }
        }
        // The start destination is chosen once, at creation, from whether an account exists.
        val start = if ((application as QChatApp).core.hasAccount) "home" else "welcome"
        setContent {
            val nav = rememberNavController()
            DisposableEffect(nav) {
                val listener = NavController.OnDestinationChangedListener { _, dest, args ->
                    val route = dest.route
                    // The call screens are every route starting with `call/` or `gcall/`. The
                    // window flags are reapplied on every destination change.
                    callScreenShown = route != null && (route.startsWith("call/") || route.startsWith("gcall/"))
                    applyCallWindowFlags()
                    // The chat on screen: its notifications are cleared and it becomes the locus.
                    val peer = when (dest.route) {
                        "chat/{peer}?name={name}" -> args?.getString("peer")
                        "group/{id}" -> args?.getString("id")
                        else -> null
                    }
                    Foreground.openChat = peer
                    // The chat now on screen has its notification cleared at once.
                    if (peer != null) (application as QChatApp).core.clearNotification(peer)
                    if (Build.VERSION.SDK_INT >= 29) {
                        // A null peer clears the locus. A failure here is ignored so navigation is
                        // not disturbed.
                        runCatching { setLocusContext(peer?.let { LocusId(it) }, null) }
                    }
                }
                nav.addOnDestinationChangedListener(listener)
                onDispose { nav.removeOnDestinationChangedListener(listener) }
            }
            LaunchedEffect(Unit) {
                collectOpenFromNotification(nav)
            }
            LaunchedEffect(Unit) {
                openScreen.collect { route -> nav.navigate(route) { launchSingleTop = true } }
            }
            LaunchedEffect(Unit) {
                openCall.collect { route -> nav.navigate(route) { launchSingleTop = true } }
            }
            // A call ringing while the app is on screen opens its ring screen.
            LaunchedEffect(Unit) {
                (application as QChatApp).core.calls.showIncoming.collect { nav.navigate("call/incoming") { launchSingleTop = true } }
            }
            LaunchedEffect(Unit) {
                (application as QChatApp).core.groupCalls.showIncoming.collect { nav.navigate("gcall/incoming") { launchSingleTop = true } }
            }
            val locked by AppLock.locked.collectAsState()
            val signedOut by (application as QChatApp).core.signedOut.collectAsState()
            val call by (application as QChatApp).core.calls.state.collectAsState()
            val groupCall by (application as QChatApp).core.groupCalls.state.collectAsState()
            val entry by nav.currentBackStackEntryAsState()
            val pendingLink by GroupLinks.pending.collectAsState()
            val route = entry?.destination?.route
            // This re-runs whenever the pending link or the route changes, so a link that arrives
            // before home is shown opens once home appears.
            LaunchedEffect(pendingLink, route) {
                // A pending group link opens once the home screen is up.
                if (pendingLink != null && route == "home") {
                    nav.navigate("join-link?url=" + android.net.Uri.encode(pendingLink)) { launchSingleTop = true }
                    GroupLinks.pending.value = null
                }
            }
            val onCallScreen = entry?.destination?.route
                ?.let { it.startsWith("call/") || it.startsWith("gcall/") } == true
            // The lock overlay is never drawn over a call screen, so a call stays usable while the
            // app is locked.
            val showLock = locked && !onCallScreen
            val inPip by pipMode.collectAsState()
            // The in-app call bars: hidden on the call screens, under the lock and in PiP.
            val barCall = call?.takeIf { !onCallScreen && !showLock && !inPip }
            // At most one call bar shows, and a 1:1 call wins over a group call.
            val barGroup = groupCall?.takeIf { barCall == null && !onCallScreen && !showLock && !inPip }
            // A 1:1 call qualifies only as a connected video call on `call/active`. A group call
            // qualifies when connected on `gcall/active`.
            val pipEligible =
                (call?.let { it.video && it.phase == CallPhase.Connected } == true &&
                    entry?.destination?.route == "call/active") ||
                    (groupCall?.connected == true && entry?.destination?.route == "gcall/active")
            LaunchedEffect(pipEligible) { setPipEligible(pipEligible) }
            val keyboard by prefs.incognitoKeyboard.collectAsState()
            val focus = LocalFocusManager.current
            // Focus is dropped when the lock appears, so the keyboard does not stay up under it.
            LaunchedEffect(showLock) { if (showLock) focus.clearFocus(force = true) }
            val navLifecycle = rememberLockedLifecycleOwner(showLock)

            fun openCallScreen() {
                val c = call ?: return
                nav.navigate(if (c.phase == CallPhase.Incoming) "call/incoming" else "call/active") {
                    launchSingleTop = true
                }
            }

            fun openGroupCallScreen() {
                val c = groupCall ?: return
                nav.navigate(if (c.phase == GroupPhase.Ringing) "gcall/incoming" else "gcall/active") {
                    launchSingleTop = true
                }
            }

            QTheme {
                ProvideQText {
                MainScreen(
                    activity = this@MainActivity,
                    nav = nav,
                    start = start,
                    showLock = showLock,
                    signedOut = signedOut,
                    incognitoKeyboard = keyboard,
                    inPip = inPip,
                    navLifecycle = navLifecycle,
                    barCall = barCall,
                    barGroup = barGroup,
                    onOpenCall = { openCallScreen() },
                    onOpenGroupCall = { openGroupCallScreen() },
                )
                }
            }
        }
        // Taps that launched the activity are handled only after `setContent`. Their emissions
        // wait in the replay slots until the collectors start.
        intent?.getStringExtra("im.qchat.app.PEER")?.let { openFromNotification.tryEmit(it) }
        screenFrom(intent)?.let { openScreen.tryEmit(it) }
        openGroupLink(intent)
        callRouteFrom(intent)?.let { openCall.tryEmit(it) }
    }

    // Set in onPause below Android 13 so the recents thumbnail is blanked.
    private var hideThumbnail = false

    /** Whether a call screen that may go into Picture-in-Picture is showing;
     *  read by [onUserLeaveHint]. */
    private var pipEligible = false
    private val pipMode = MutableStateFlow(false)

    internal fun applySecureFlag() {
        val prefs = im.qchat.app.ui.settings.AppPrefs.of(this)
        // Any of these keeps FLAG_SECURE on.
        val secure = prefs.screenSecurity.value || AppLock.locked.value || hideThumbnail || SecureScreen.holds.value > 0
        if (secure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * Build the window's PiP params: portrait (9:16), and on Android 12+
     * with auto-enter set as asked.
     */
    private fun pipParams(withAutoEnter: Boolean): android.app.PictureInPictureParams {
        val b = android.app.PictureInPictureParams.Builder()
            .setAspectRatio(android.util.Rational(9, 16))
        if (Build.VERSION.SDK_INT >= 31) {
            b.setAutoEnterEnabled(withAutoEnter)
        }
        return b.build()
    }

    /**
     * Mark whether *this* window is showing a call right now, and keep the
     * window's auto-enter in sync. On a call: arm auto-enter and set the
     * eligibility flag. Off a call: disarm auto-enter and clear the flag.
     */
    internal fun setPipEligible(onCall: Boolean) {
        // Eligibility is recorded even on devices without PiP. Both of its uses check the feature
        // themselves.
        pipEligible = onCall
        if (!packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        if (Build.VERSION.SDK_INT >= 31) {
            // Errors from setting the params are swallowed, so PiP setup never crashes the call
            // screen.
            try {
                setPictureInPictureParams(pipParams(withAutoEnter = onCall))
            } catch (_: Throwable) {
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Android 12+ relies on the auto-enter set in [setPipEligible].
        if (!pipEligible || Build.VERSION.SDK_INT >= 31) return
        if (packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                enterPictureInPictureMode(pipParams(withAutoEnter = false))
            } catch (_: Throwable) {
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: android.content.res.Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // `inPip` hides the call bars while in PiP.
        pipMode.value = isInPictureInPictureMode
    }

    /** A validated `im.qchat.app.SCREEN` extra from a notification tap, or
     *  null. `private-notes` passes as is; a call-back route passes only
     *  with the matching notification token, and clears that peer's missed
     *  call notification. */
    private fun screenFrom(intent: android.content.Intent?): String? {
        val screen = intent?.getStringExtra("im.qchat.app.SCREEN") ?: return null
        if (screen == "private-notes") return screen
        // Matches only `call/out/` plus exactly 32 lowercase hex characters and `?video=0` or
        // `?video=1`, with nothing after it. Group 1 is that 32-character id, which is handed to
        // `clearMissed`.
        val callBack = Regex("^call/out/([0-9a-f]{32})\\?video=[01]$").find(screen) ?: return null
        // The notification token must match `Notifier.token`, or the route is dropped. This check
        // runs before the missed-call notification is cleared, so a mismatched token clears
        // nothing.
        if (intent.getStringExtra("im.qchat.app.TOKEN") != Notifier.token(this)) return null
        CallNotifications.clearMissed(
            this,
            callBack.groupValues[1],
        )
        return screen
    }

    /** An `im.qchat.app.CALL` extra from a call notification tap, if it
     *  names one of the call screens, or null. */
    private fun callRouteFrom(intent: android.content.Intent?): String? {
        val route = intent?.getStringExtra("im.qchat.app.CALL") ?: return null
        return route.takeIf {
            it == "call/incoming" || it == "call/active" ||
                it == "gcall/incoming" || it == "gcall/incoming?accept=1" || it == "gcall/active"
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // The new intent replaces the stored one, so later `getIntent` calls see the latest tap.
        setIntent(intent)
        intent.getStringExtra("im.qchat.app.PEER")?.let { openFromNotification.tryEmit(it) }
        screenFrom(intent)?.let { openScreen.tryEmit(it) }
        openGroupLink(intent)
        callRouteFrom(intent)?.let { openCall.tryEmit(it) }
    }

    override fun onPause() {
        super.onPause()
        Foreground.visible = false
        (application as QChatApp).core.calls.onAppHidden()
        (application as QChatApp).core.groupCalls.onAppHidden()
        // Below Android 13, blank the recents thumbnail while App Lock is on.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU &&
            im.qchat.app.ui.settings.AppPrefs.of(this).appLock.value) {
            hideThumbnail = true
            applySecureFlag()
        }
    }

    override fun onResume() {
        super.onResume()
        ClockStyle.refresh(this)
        // Back in the foreground: drop the FLAG_SECURE held for the thumbnail.
        if (hideThumbnail) {
            hideThumbnail = false
            applySecureFlag()
        }
        Foreground.visible = true
        // Notifications for the open chat stay in place while the app is locked. They are cleared
        // only once the chat is actually visible.
        if (!AppLock.locked.value) {
            Foreground.openChat?.let { (application as QChatApp).core.clearNotification(it) }
        }
        // Start the core, or reconnect it if it was already started; with an
        // account, also reload the licence.
        val core = (application as QChatApp).core
        // `start` returning false is taken to mean the core already ran, so the client reconnects
        // instead.
        if (!core.start()) core.client.reconnect()
        if (core.hasAccount) core.licence.reload()
    }
}
