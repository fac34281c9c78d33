/*
 * Lists the three button kinds, Primary, Ghost and Danger, carrying no data.
 */
package im.qchat.app.ui.components

enum class QButtonKind { Primary, Ghost, Danger }
