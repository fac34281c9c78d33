package im.qchat.app.ui.chats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.qchat.app.ui.components.SafetyNumberGrid
import im.qchat.core.SafetyNumber

/** The safety number's digit groups, joined and shown as a grid. */
internal fun safetyGroupsContent(
    safety: MutableState<SafetyNumber?>,
): @Composable ColumnScope.() -> Unit = {
    SafetyNumberGrid(safety.value?.groups?.joinToString("") ?: "")
}
