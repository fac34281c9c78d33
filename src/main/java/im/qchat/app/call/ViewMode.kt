package im.qchat.app.call

// How a group call lays out its tiles: all in a grid, or one large speaker.
enum class ViewMode { Grid, Speaker }
