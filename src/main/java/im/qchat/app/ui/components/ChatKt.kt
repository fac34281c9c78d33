package im.qchat.app.ui.components
