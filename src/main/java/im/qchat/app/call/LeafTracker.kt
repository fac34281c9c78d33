package im.qchat.app.call

/**
 * Maps each participant to its latest leaf; all methods share one lock.
 */
class LeafTracker {
    private val leafOf = HashMap<String, UInt>()

    /** Records the participant's leaf; returns it only when it changed. */
    @Synchronized fun observe(participant: String, leaf: UInt): UInt? {
        val old = leafOf.put(participant, leaf)
        return leaf.takeIf { old != leaf }
    }

    /** Forgets the participant; returns its leaf only if no one else still holds it. */
    @Synchronized fun gone(participant: String): UInt? {
        val old = leafOf.remove(participant) ?: return null
        // Another participant may share this leaf, so null is returned until its last holder goes.
        return old.takeIf { it !in leafOf.values }
    }

    @Synchronized fun leaf(participant: String): UInt? = leafOf[participant]

    @Synchronized fun clear() { leafOf.clear() }
}
