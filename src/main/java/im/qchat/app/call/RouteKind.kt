/*
 * Categories of audio route a call can use, such as earpiece or Bluetooth.
 */
package im.qchat.app.call

enum class RouteKind { Earpiece, Speaker, Bluetooth, Wired, Other }
