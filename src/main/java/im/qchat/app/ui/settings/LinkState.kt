/*
 * Steps of device linking, from scanning a code through confirming and waiting to linked or
 * failed.
 */
package im.qchat.app.ui.settings

sealed interface LinkState {
  data object Scanning : LinkState
  data class Confirm(val qr: String) : LinkState
  data class Waiting(val qr: String) : LinkState
  data class Linked(val deviceNo: Int) : LinkState
  data class Failed(val message: String) : LinkState
}
