/*
 * Records the new camera facing on both the session and _frontCamera.
 */
package im.qchat.app.call

internal fun cameraSwitchDoneTask(session: CallManager.Session, isFrontCamera: Boolean, manager: CallManager) {
    session.frontCamera = isFrontCamera
    manager._frontCamera.value = isFrontCamera
}
