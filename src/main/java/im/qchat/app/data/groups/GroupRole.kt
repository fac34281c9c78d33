package im.qchat.app.data.groups

enum class GroupRole { Member, Admin }
