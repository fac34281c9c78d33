package im.qchat.app.lock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * The [LifecycleOwner] a subtree below an app lock should live under — see
 * [CappedLifecycleOwner].
 */
@Composable
fun rememberLockedLifecycleOwner(locked: Boolean): LifecycleOwner {
    val parent = LocalLifecycleOwner.current
    // A new parent builds a new owner. The DisposableEffect keyed on it detaches the old one and
    // attaches the new one.
    val owner = remember(parent) { CappedLifecycleOwner(parent.lifecycle) }

    DisposableEffect(owner) {
        owner.attach()
        onDispose { owner.detach() }
    }
    // Applied after each successful composition, so the cap follows [locked].
    SideEffect { owner.cap = if (locked) Lifecycle.State.CREATED else Lifecycle.State.RESUMED }

    return owner
}
