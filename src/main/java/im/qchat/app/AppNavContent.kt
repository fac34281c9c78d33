/*
 * Passes the nav controller, start route, the activity's onboarding value and its leaveCallUi
 * callback on to AppNav.
 */
package im.qchat.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun AppNavContent(
    nav: NavHostController,
    activity: MainActivity,
    start: String,
) {
    AppNav(nav, activity.onboarding, start, activity::leaveCallUi)
}
