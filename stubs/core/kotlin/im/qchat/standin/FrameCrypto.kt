// Stand-in for the native core library "qchat": group-call frame encryption (GroupCallFrameCrypto). The frames go
// through the media engine's own encryptors on its native handle (call/QFrameCrypto), which do not load in this
// host, so the object is only that handle: the keys the app hands it have no reader here.
package im.qchat.standin

internal class FrameCrypto
