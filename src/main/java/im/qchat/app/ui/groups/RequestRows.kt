/*
 * Draws the pending join requests in a column, one RequestRow each with a RowDivider between
 * neighbours, and marks a row busy while its accountId is in state.answering.
 */
package im.qchat.app.ui.groups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import im.qchat.app.data.groups.JoinRequester
import im.qchat.app.ui.settings.RowDivider

/** One row per pending join request, separated by a divider. */
@Composable
internal fun ColumnScope.RequestRows(
    state: InviteLinkState,
    onAnswer: (JoinRequester, Boolean) -> Unit,
) {
    // Three requests give two dividers; an empty list draws nothing.
    state.requests.forEachIndexed { i, requester ->
        if (i > 0) RowDivider()
        // Remembered per onAnswer and requester, so each row's bound callback keeps its identity
        // across recompositions.
        RequestRow(
            r = requester,
            busy = requester.accountId in state.answering,
            onAnswer = remember(onAnswer, requester) { { approve: Boolean -> onAnswer(requester, approve) } },
        )
    }
}
