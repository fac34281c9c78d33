package im.qchat.app.lock

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * The lifecycle handed to the subtree INSIDE the app lock: it follows the
 * parent's state but never rises above [cap].
 *
 * A parent reaching DESTROYED is passed through, unless this owner never left
 * INITIALIZED. Once destroyed, the owner no longer moves.
 */
internal class CappedLifecycleOwner(private val parent: Lifecycle) : LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    var cap: Lifecycle.State = Lifecycle.State.RESUMED
        set(v) {
            // The SideEffect assigns cap after every composition, so an unchanged value must not
            // re-sync.
            if (field == v) return
            field = v
            sync()
        }

    private val observer = LifecycleEventObserver { _, _ -> sync() }

    override val lifecycle: Lifecycle get() = registry

    fun attach() {
        // addObserver replays the parent's current state, so this sets the
        // initial value too — no separate priming step.
        parent.addObserver(observer)
    }

    fun detach() {
        parent.removeObserver(observer)
    }

    private fun sync() {
        val current = registry.currentState
        if (current == Lifecycle.State.DESTROYED) return
        val p = parent.currentState
        val target = when {
            // LifecycleRegistry does not allow moving from INITIALIZED straight to DESTROYED, so
            // such an owner is left where it is.
            p == Lifecycle.State.DESTROYED ->
                if (current == Lifecycle.State.INITIALIZED) return else p
            // Parent RESUMED with cap CREATED gives CREATED. Parent STARTED with cap RESUMED gives
            // STARTED.
            p.compareTo(cap) >= 0 -> cap
            else -> p
        }
        registry.currentState = target
    }
}
