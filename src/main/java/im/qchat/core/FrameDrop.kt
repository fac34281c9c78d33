/*
 * Lists five drop causes, whose ordinals follow declaration order with MALFORMED first.
 */
package im.qchat.core

public enum class FrameDrop {
    MALFORMED,
    NO_KEY,
    MUTED,
    AUTH,
    EXHAUSTED,
    ;

    public companion object
}
