/*
 * Builds the app's navigation graph and the helpers its screens use to leave themselves. AppNav
 * maps each route string to a screen, mostly by building a small route object from the controller
 * and calling it with the composable scope and the back stack entry. Leaving goes through safeBack
 * and leaveCall, which act only while the caller's entry is still on top, so a callback that fires
 * after its screen is gone does not pop some other screen. callRoute and groupCallRoute build
 * strings that fit the call route patterns declared in AppNav.
 */
package im.qchat.app

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import im.qchat.app.notify.Push
import im.qchat.app.ui.groups.GroupLinks
import im.qchat.app.ui.hex
import im.qchat.app.ui.onboarding.OnboardingViewModel
import im.qchat.app.ui.onboarding.WelcomeScreen
import im.qchat.core.isGroupLink

/** The routes that belong to the first-run wizard. */
internal val ONBOARDING = setOf(
    "welcome", "have-account", "username", "licence",
    "freezing", "words", "confirm", "pin", "notifications", "recover", "restore", "link",
)

/**
 * Fits "call/out/{peer}?video={video}"; for example, a video call gives "call/out/" plus the hex
 * form of peer plus "?video=1".
 */
internal fun callRoute(peer: ByteArray, video: Boolean): String =
    "call/out/" + peer.hex() + "?video=" + (if (video) 1 else 0)

/**
 * A null callId becomes an empty value: group "g1", no call id, audio, ringing gives
 * "gcall/start/g1?call=&video=0&ring=1".
 */
internal fun groupCallRoute(groupId: String, callId: String?, video: Boolean, ring: Boolean): String =
    "gcall/start/" + groupId + "?call=" + (callId ?: "") + "&video=" + (if (video) 1 else 0) +
        "&ring=" + (if (ring) 1 else 0)

/** Pops [entry] only while it is still on top and something lies beneath it. */
fun NavHostController.safeBack(entry: NavBackStackEntry): Boolean {
    // Ids rather than routes are compared, so two instances of the same route are told apart; the
    // previous-entry check keeps the last entry from being popped, which would leave the host with
    // nothing to show.
    if (currentBackStackEntry?.id == entry.id && previousBackStackEntry != null) {
        return popBackStack()
    }
    // False means nothing was popped, either because another screen is on top now or because this
    // is the only entry.
    return false
}

/** Leaves a call screen that is still on top: back when possible, otherwise home
 *  with the whole back stack cleared. */
internal fun NavHostController.leaveCall(entry: NavBackStackEntry) {
    // Checked here as well so that a stale entry cannot trigger the fallback navigation to home.
    if (currentBackStackEntry?.id != entry.id) return
    if (!safeBack(entry)) {
        // Since the entry is known to be on top, this runs only when it is the sole entry on the
        // stack.
        navigate("home") { popUpTo(0) }
    }
}

/** [safeBack] as the route classes call it, for a `() -> Unit` callback. */
internal fun safeBack(nav: NavHostController, entry: NavBackStackEntry) {
    nav.safeBack(entry)
}

/**
 * Without a distinct JVM name this would clash with the extension leaveCall, since both take a
 * controller and an entry as parameters.
 */
@JvmName("leaveCallOf")
internal fun leaveCall(nav: NavHostController, entry: NavBackStackEntry) = nav.leaveCall(entry)

/**
 * The leave step goes to leaveCallUi as a callback, so leaveCallUi decides when, or whether, the
 * navigation runs.
 */
internal fun exitCall(leaveCallUi: (() -> Unit) -> Unit, nav: NavHostController, entry: NavBackStackEntry) =
    leaveCallUi { nav.leaveCall(entry) }

/** Opens the core, applies the push setup and replaces the whole back stack with home. */
internal fun goHome(vm: OnboardingViewModel, nav: NavHostController) {
    // The core is started before push setup and before the stack is replaced with home.
    vm.startCore()
    Push.apply(nav.context)
    nav.navigate("home") { popUpTo(0) }
}

/** Notifications step → home, as after linking or restoring. */
internal typealias NotificationsAction = LinkGoHomeAction

/**
 * These hold only what their routes need; AppNav calls each one with the composable scope and the
 * entry.
 */
internal class AppNavUsernameRoute(val vm: OnboardingViewModel, val nav: NavHostController)
internal class AppNavActiveCallRoute(val nav: NavHostController, val leaveCallUi: (() -> Unit) -> Unit)
internal class AppNavIncomingCallRoute(val nav: NavHostController, val leaveCallUi: (() -> Unit) -> Unit)
internal class AppNavGroupIncomingCallRoute(val nav: NavHostController, val leaveCallUi: (() -> Unit) -> Unit)
internal class AppNavGroupStartCallRoute(val nav: NavHostController)

@Composable
internal fun AppNav(
    nav: NavHostController,
    vm: OnboardingViewModel,
    start: String,
    leaveCallUi: (() -> Unit) -> Unit,
) {
    /**
     * start picks the first destination; each destination below builds a new route object whenever
     * it is composed.
     */
    NavHost(nav, startDestination = start) {
        composable("welcome") {
            WelcomeScreen(
                { nav.navigate("username") },
                { nav.navigate("have-account") },
            )
        }
        composable("have-account") { HaveAccountComposable(nav)(this, it) }
        composable("username") { AppNavUsernameRoute(vm, nav)(this, it) }
        composable("licence") { AppNavLicenceRoute(vm, nav)(this, it) }
        composable("freezing") { AppNavFreezingRoute(vm, nav)(this, it) }
        composable("words") { AppNavRecoveryWordsRoute(vm, nav)(this, it) }
        composable("confirm") { AppNavConfirmWordsRoute(vm, nav)(this, it) }
        composable("pin") { AppNavPinRoute(vm, nav)(this, it) }
        // This destination takes its content from notificationsDestination instead of a trailing
        // lambda.
        composable("notifications", content = notificationsDestination(vm, nav))
        composable("recover") { AppNavRecoverRoute(vm, nav)(this, it) }
        composable("restore") { AppNavRestoreRoute(vm, nav)(this, it) }
        composable("link") { AppNavLinkRoute(vm, nav)(this, it) }
        composable("home") { MainShellDestination(nav) }
        // "name" is optional and arrives as null when absent.
        composable("chat/{peer}?name={name}") { ConversationDestination(nav, it) }
        composable("contact/{peer}") { ContactProfileComposable(nav)(this, it) }
        composable("verify/{peer}") { VerifyComposable(nav)(this, it) }
        composable("link-device") { LinkNewDeviceComposable(nav)(this, it) }
        composable("private-note-new") { NewPrivateNoteComposable(nav)(this, it) }
        composable("private-notes") { PrivateNotesComposable(nav)(this, it) }
        composable("backups") { BackupRouteContent(nav)(this, it) }
        composable("backup-restore") { RestoreRouteContent(nav)(this, it) }
        composable("devices") { DevicesRouteContent(nav)(this, it) }
        composable("group-new") { NewGroupRouteContent(nav)(this, it) }
        composable("group/{id}") { GroupConversationRouteContent(nav)(this, it) }
        composable("group/{id}/info") { AppNavGroupInfoRoute(nav)(this, it) }
        // title is an optional query argument, like name on the chat route.
        composable("group/{id}/link?title={title}") { AppNavInviteLinkRoute(nav)(this, it) }
        composable("join-link?url={url}") { AppNavJoinGroupLinkRoute(nav)(this, it) }
        composable("profile/edit") { AppNavEditProfileRoute(nav)(this, it) }
        composable("call/out/{peer}?video={video}") { AppNavCallRoute(nav)(this, it) }
        composable("call/incoming?accept={accept}") { AppNavIncomingCallRoute(nav, leaveCallUi)(this, it) }
        composable("call/active") { AppNavActiveCallRoute(nav, leaveCallUi)(this, it) }
        composable("gcall/start/{group}?call={call}&video={video}&ring={ring}") { AppNavGroupStartCallRoute(nav)(this, it) }
        composable("gcall/incoming?accept={accept}") { AppNavGroupIncomingCallRoute(nav, leaveCallUi)(this, it) }
        composable("gcall/active") { AppNavGroupActiveCallRoute(nav, leaveCallUi)(this, it) }
    }
}

/** Hands a VIEW intent carrying a group link to [GroupLinks]. */
internal fun openGroupLink(intent: Intent?) {
    // Only VIEW intents are considered; a null intent also returns here.
    if (intent?.action != Intent.ACTION_VIEW) return
    val url = intent?.dataString ?: return
    // VIEW URLs that are not group links are ignored.
    if (isGroupLink(url)) {
        GroupLinks.open(url)
    }
}
