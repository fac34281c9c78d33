/*
 * Models group-call events as a sealed hierarchy of seven immutable records, so a when over
 * GroupCallEvent can be exhaustive without an else branch. Every variant carries groupId and
 * callId, and some add a flag, a cause or a duration.
 */
package im.qchat.core

public sealed class GroupCallEvent {
    public companion object
    /**
     * The generated equals and hashCode compare the ByteArray fields by reference, not by content.
     */
    public data class Joined(
        val groupId: kotlin.ByteArray,
        val callId: kotlin.ByteArray
    ) : GroupCallEvent() {
        public companion object
    }

    public data class Left(
        val groupId: kotlin.ByteArray,
        val callId: kotlin.ByteArray,
        val reason: CallEndReason
    ) : GroupCallEvent() {
        public companion object
    }

    public data class Updated(
        val groupId: kotlin.ByteArray,
        val callId: kotlin.ByteArray
    ) : GroupCallEvent() {
        public companion object
    }

    /**
     * Ringing is the only variant that carries the caller bytes and the video flag.
     */
    public data class Ringing(
        val groupId: kotlin.ByteArray,
        val callId: kotlin.ByteArray,
        val video: kotlin.Boolean,
        val caller: kotlin.ByteArray
    ) : GroupCallEvent() {
        public companion object
    }

    public data class RingingStopped(
        val groupId: kotlin.ByteArray,
        val callId: kotlin.ByteArray,
        val why: RingStop
    ) : GroupCallEvent() {
        public companion object
    }

    public data class Started(
        val groupId: kotlin.ByteArray,
        val callId: kotlin.ByteArray,
        val ring: kotlin.Boolean
    ) : GroupCallEvent() {
        public companion object
    }

    /**
     * Ended reports durationS as an unsigned 32-bit count.
     */
    public data class Ended(
        val groupId: kotlin.ByteArray,
        val callId: kotlin.ByteArray,
        val durationS: kotlin.UInt
    ) : GroupCallEvent() {
        public companion object
    }
}
