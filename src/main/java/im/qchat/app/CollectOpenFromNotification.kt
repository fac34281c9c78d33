package im.qchat.app

import androidx.navigation.NavHostController

internal suspend fun MainActivity.collectOpenFromNotification(nav: NavHostController) {
    openFromNotification.collect { key ->
        // Never pop the in-call screen. If a call UI is up, still navigate,
        // but tear the in-call UI down first (leaveCallUi).
        val onCall = nav.currentDestination?.route?.let {
            // A null route or destination counts as not being on a call.
            it.startsWith("call/") || it.startsWith("gcall/")
        } == true
        // A 64-character key opens the group route; any other length opens a 1:1 chat.
        val go: () -> Unit = {
            val isGroup = key.length == 64
            nav.navigate(if (isGroup) "group/$key" else "chat/$key") {
                // Never pop the call screen itself; otherwise keep the stack
                // shallow (back returns Home).
                if (!onCall) popUpTo("home")
                // The same chat is not pushed twice when it is already on top.
                launchSingleTop = true
            }
        }
        if (onCall) leaveCallUi(go) else go()
    }
}
