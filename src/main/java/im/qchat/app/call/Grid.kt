package im.qchat.app.call

// Seat layout: number of columns and rows.
public data class Grid(
    val columns: Int,
    val rows: Int,
)
