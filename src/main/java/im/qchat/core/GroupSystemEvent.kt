/*
 * Models each kind of group change as its own data class under one sealed parent, so a when
 * expression over GroupSystemEvent can cover all thirteen kinds and stops compiling when a new one
 * is added.
 */
package im.qchat.core

/** A change to a group, shown as a system line in the chat. */
sealed class GroupSystemEvent {
    data class Created(val actor: ByteArray) : GroupSystemEvent() {
        companion object
    }

    /**
     * Account ids are ByteArray, so equals on two events compares them, and the elements of the
     * lists, by reference.
     */
    data class Added(val actor: ByteArray, val accounts: List<ByteArray>) : GroupSystemEvent() {
        companion object
    }

    data class Removed(val actor: ByteArray, val accounts: List<ByteArray>) : GroupSystemEvent() {
        companion object
    }

    data class Left(val account: ByteArray) : GroupSystemEvent() {
        companion object
    }

    data class RoleChanged(val actor: ByteArray, val account: ByteArray, val admin: Boolean) : GroupSystemEvent() {
        companion object
    }

    data class TitleChanged(val actor: ByteArray, val title: String) : GroupSystemEvent() {
        companion object
    }

    data class DescriptionChanged(val actor: ByteArray) : GroupSystemEvent() {
        companion object
    }

    data class PhotoChanged(val actor: ByteArray) : GroupSystemEvent() {
        companion object
    }

    data class SettingsChanged(val actor: ByteArray) : GroupSystemEvent() {
        companion object
    }

    /**
     * seconds is unsigned, so a negative timer cannot be expressed.
     */
    data class TimerChanged(val actor: ByteArray, val seconds: UInt) : GroupSystemEvent() {
        companion object
    }

    data class DevicesChanged(val account: ByteArray) : GroupSystemEvent() {
        companion object
    }

    data class YouWereRemoved(val actor: ByteArray) : GroupSystemEvent() {
        companion object
    }

    /**
     * Moved, like Left and DevicesChanged, carries no actor field.
     */
    data class Moved(val to: ByteArray) : GroupSystemEvent() {
        companion object
    }

    companion object
}
