package im.qchat.app.ui.chats
