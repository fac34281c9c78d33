/*
 * Builds the group conversation screen for a destination whose id argument holds a hex group id.
 * The screen gets the decoded bytes, while the raw hex string is put into the info and call
 * routes, so both come from one argument. Each navigation callback is remembered and keyed on the
 * controller and, where a route needs it, the id.
 */
package im.qchat.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qchat.app.ui.unhex
import im.qchat.app.ui.chats.ConversationScreen
import im.qchat.app.ui.chats.GroupCallNav

/**
 * Content of the group conversation destination. Reads the hex group id from the
 * back-stack entry and wires navigation to group info, contacts, other groups and calls.
 */
internal class GroupConversationRouteContent(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val args = entry.arguments
        // A missing arguments bundle or a missing id both give an empty string rather than null.
        val id = args?.getString("id").orEmpty()
        // The bytes go only to the screen; the routes below embed the original hex string instead.
        val groupIdBytes = id.unhex()
        // A newly created group is opened with everything above home popped. Starting a call
        // passes a null call id and the caller's startMuted. Joining passes the ongoing call id
        // with startMuted set to false.
        ConversationScreen(
            groupIdBytes,
            null,
            onBack = remember(nav, entry) { { safeBack(nav, entry) } },
            onOpenContact = remember(nav, id) { { nav.navigate("group/$id/info") { launchSingleTop = true } } },
            isGroup = true,
            onOpen1to1 = remember(nav) {
                { peer: String -> nav.navigate("contact/$peer") { launchSingleTop = true } }
            },
            onGroupCreated = remember(nav) {
                { newGroupId: String -> nav.navigate("group/$newGroupId") { popUpTo("home") } }
            },
            callNav = GroupCallNav(
                onStartCall = remember(nav, id) {
                    { videoMeeting: Boolean, startMuted: Boolean ->
                        nav.navigate(groupCallRoute(id, null, videoMeeting, startMuted)) { launchSingleTop = true }
                    }
                },
                onJoinCall = remember(nav, id) {
                    { ongoingCallId: String, videoMeeting: Boolean ->
                        nav.navigate(groupCallRoute(id, ongoingCallId, videoMeeting, false)) { launchSingleTop = true }
                    }
                },
                onReturnToCall = remember(nav) { { nav.navigate("gcall/active") { launchSingleTop = true } } },
            ),
        )
    }
}
