package im.qchat.app

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import im.qchat.app.notify.Push
import im.qchat.app.ui.backups.BackupRestoreScreen
import im.qchat.app.ui.backups.BackupsScreen
import im.qchat.app.ui.calls.ActiveCallScreen
import im.qchat.app.ui.calls.ActiveGroupCallScreen
import im.qchat.app.ui.calls.GroupCallStartScreen
import im.qchat.app.ui.calls.IncomingCallScreen
import im.qchat.app.ui.calls.IncomingGroupCallScreen
import im.qchat.app.ui.calls.OutgoingCallScreen
import im.qchat.app.ui.chat.ChatScreen
import im.qchat.app.ui.contacts.ContactScreen
import im.qchat.app.ui.contacts.VerifyScreen
import im.qchat.app.ui.devices.DevicesScreen
import im.qchat.app.ui.devices.LinkDeviceScreen
import im.qchat.app.ui.groups.GroupChatScreen
import im.qchat.app.ui.groups.GroupInfoScreen
import im.qchat.app.ui.groups.GroupLinkScreen
import im.qchat.app.ui.groups.GroupLinks
import im.qchat.app.ui.groups.JoinLinkScreen
import im.qchat.app.ui.groups.NewGroupScreen
import im.qchat.app.ui.hex
import im.qchat.app.ui.home.HomeScreen
import im.qchat.app.ui.notes.PrivateNoteNewScreen
import im.qchat.app.ui.notes.PrivateNotesScreen
import im.qchat.app.ui.onboarding.ConfirmWordsScreen
import im.qchat.app.ui.onboarding.FreezingScreen
import im.qchat.app.ui.onboarding.HaveAccountScreen
import im.qchat.app.ui.onboarding.LicenceScreen
import im.qchat.app.ui.onboarding.LinkScreen
import im.qchat.app.ui.onboarding.NotificationsScreen
import im.qchat.app.ui.onboarding.OnboardingViewModel
import im.qchat.app.ui.onboarding.PinScreen
import im.qchat.app.ui.onboarding.RecoverScreen
import im.qchat.app.ui.onboarding.RestoreScreen
import im.qchat.app.ui.onboarding.UsernameScreen
import im.qchat.app.ui.onboarding.WelcomeScreen
import im.qchat.app.ui.onboarding.WordsScreen
import im.qchat.app.ui.profile.EditProfileScreen
import im.qchat.core.isGroupLink

/** The routes that belong to the first-run wizard. */
internal val ONBOARDING = setOf(
    "welcome", "have-account", "username", "licence",
    "freezing", "words", "confirm", "pin", "notifications", "recover", "restore", "link",
)

/**
 * The flags are written as "1"/"0" because the call destinations only treat the exact string "1"
 * as true; "true" would read as false.
 */
internal fun callRoute(peer: ByteArray, video: Boolean): String =
    "call/out/" + peer.hex() + "?video=" + (if (video) 1 else 0)

/**
 * A null callId is written as an empty value, for example "gcall/start/g1?call=&video=1&ring=0",
 * because the route template always contains every query argument.
 */
internal fun groupCallRoute(groupId: String, callId: String?, video: Boolean, ring: Boolean): String =
    "gcall/start/" + groupId + "?call=" + (callId ?: "") + "&video=" + (if (video) 1 else 0) +
        "&ring=" + (if (ring) 1 else 0)

/** Pops [entry] only while it is still on top and something lies beneath it. */
fun NavHostController.safeBack(entry: NavBackStackEntry): Boolean {
    // Both checks guard against a late callback: a screen that is no longer on top must not pop
    // whatever replaced it, and the last entry is never popped, so the host always keeps a
    // destination.
    if (currentBackStackEntry?.id == entry.id && previousBackStackEntry != null) {
        return popBackStack()
    }
    return false
}

/** Leaves a call screen that is still on top: back when possible, otherwise home
 *  with the whole back stack cleared. */
private fun NavHostController.leaveCall(entry: NavBackStackEntry) {
    // Another screen may already have replaced the call, for example after navigating to a chat,
    // and then nothing is done.
    if (currentBackStackEntry?.id != entry.id) return
    // A call opened as the first destination has nothing beneath it, so home replaces the whole
    // stack instead.
    if (!safeBack(entry)) {
        navigate("home") { popUpTo(0) }
    }
}

@Composable
internal fun AppNav(
    nav: NavHostController,
    vm: OnboardingViewModel,
    start: String,
    leaveCallUi: (() -> Unit) -> Unit,
) {
    // Incoming and active call screens leave through leaveCallUi, which is handed the navigation
    // to run. The outgoing and group-start screens call leaveCall directly.
    fun exitCall(entry: NavBackStackEntry) {
        leaveCallUi { nav.leaveCall(entry) }
    }

    // Opens the core, applies the push setup and replaces the whole back stack with home.
    fun goHome() {
        // The core is started and push applied before home is shown.
        vm.startCore()
        Push.apply(nav.context)
        // Clearing the stack keeps back from returning into the onboarding routes.
        nav.navigate("home") { popUpTo(0) }
    }

    NavHost(nav, startDestination = start) {
        composable("welcome") {
            WelcomeScreen(
                { nav.navigate("username") },
                { nav.navigate("have-account") },
            )
        }
        composable("have-account") {
            HaveAccountScreen(
                { nav.navigate("recover") },
                { nav.navigate("link") },
            )
        }
        composable("username") {
            UsernameScreen(vm) { nav.navigate("licence") }
        }
        composable("licence") {
            LicenceScreen(vm) { nav.navigate("freezing") }
        }
        composable("freezing") {
            FreezingScreen(vm) { nav.navigate("words") }
        }
        composable("words") {
            WordsScreen(vm) { nav.navigate("confirm") }
        }
        composable("confirm") {
            ConfirmWordsScreen(vm) { nav.navigate("pin") }
        }
        composable("pin") {
            PinScreen(vm) { nav.navigate("notifications") }
        }
        composable("notifications") {
            NotificationsScreen(vm) { goHome() }
        }
        composable("recover") {
            // Recovery skips username, licence and words and joins the new-account flow at the PIN
            // step.
            RecoverScreen(vm) { nav.navigate("pin") }
        }
        composable("restore") {
            RestoreScreen(vm) { goHome() }
        }
        composable("link") {
            LinkScreen(vm) { goHome() }
        }
        composable("home") {
            HomeScreen(nav)
        }
        // "name" is optional and arrives as null when absent. A missing peer becomes an empty
        // string.
        composable("chat/{peer}?name={name}") { entry ->
            ChatScreen(
                nav,
                entry.arguments?.getString("peer").orEmpty(),
                entry.arguments?.getString("name"),
            )
        }
        composable("contact/{peer}") { entry ->
            ContactScreen(nav, entry.arguments?.getString("peer").orEmpty())
        }
        composable("verify/{peer}") { entry ->
            VerifyScreen(nav, entry.arguments?.getString("peer").orEmpty())
        }
        composable("link-device") {
            LinkDeviceScreen(nav)
        }
        composable("private-note-new") {
            PrivateNoteNewScreen(nav)
        }
        composable("private-notes") {
            PrivateNotesScreen(nav)
        }
        composable("backups") {
            BackupsScreen(nav)
        }
        composable("backup-restore") {
            BackupRestoreScreen(nav)
        }
        composable("devices") {
            DevicesScreen(nav)
        }
        composable("group-new") {
            NewGroupScreen(nav)
        }
        composable("group/{id}") { entry ->
            GroupChatScreen(nav, entry.arguments?.getString("id").orEmpty())
        }
        composable("group/{id}/info") { entry ->
            GroupInfoScreen(nav, entry.arguments?.getString("id").orEmpty())
        }
        composable("group/{id}/link?title={title}") { entry ->
            GroupLinkScreen(
                nav,
                entry.arguments?.getString("id").orEmpty(),
                entry.arguments?.getString("title"),
            )
        }
        composable("join-link?url={url}") { entry ->
            JoinLinkScreen(nav, entry.arguments?.getString("url"))
        }
        composable("profile/edit") {
            EditProfileScreen(nav)
        }
        // The outgoing screen's exit calls leaveCall directly, without passing it through
        // leaveCallUi.
        composable("call/out/{peer}?video={video}") { entry ->
            OutgoingCallScreen(
                nav,
                entry.arguments?.getString("peer").orEmpty(),
                entry.arguments?.getString("video") == "1",
            ) { nav.leaveCall(entry) }
        }
        composable("call/incoming?accept={accept}") { entry ->
            IncomingCallScreen(entry.arguments?.getString("accept") == "1") { exitCall(entry) }
        }
        composable("call/active") { entry ->
            ActiveCallScreen(nav) { exitCall(entry) }
        }
        // An empty "call" argument is turned back into null, mirroring how groupCallRoute writes a
        // null id.
        composable("gcall/start/{group}?call={call}&video={video}&ring={ring}") { entry ->
            GroupCallStartScreen(
                nav,
                entry.arguments?.getString("group").orEmpty(),
                entry.arguments?.getString("call")?.takeIf { it.isNotEmpty() },
                entry.arguments?.getString("video") == "1",
                entry.arguments?.getString("ring") == "1",
            ) { nav.leaveCall(entry) }
        }
        composable("gcall/incoming?accept={accept}") { entry ->
            IncomingGroupCallScreen(entry.arguments?.getString("accept") == "1") { exitCall(entry) }
        }
        composable("gcall/active") { entry ->
            ActiveGroupCallScreen(nav) { exitCall(entry) }
        }
    }
}

/** Hands a VIEW intent carrying a group link to [GroupLinks]. */
internal fun openGroupLink(intent: Intent?) {
    // A null intent or any action other than VIEW is ignored.
    if (intent?.action != Intent.ACTION_VIEW) return
    val url = intent?.dataString ?: return
    // Other URLs opened by a VIEW intent are left alone.
    if (isGroupLink(url)) {
        GroupLinks.open(url)
    }
}
