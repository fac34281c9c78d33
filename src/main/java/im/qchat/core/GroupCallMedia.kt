package im.qchat.core

/** The media side of a group call, implemented by the app (see QClient.setGroupCallMedia). */
interface GroupCallMedia {

    fun connect(join: SfuJoin)

    fun setKeys(keys: CallKeys)

    fun disconnect(callId: ByteArray)

    companion object
}
