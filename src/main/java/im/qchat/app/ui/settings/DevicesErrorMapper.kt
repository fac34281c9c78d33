/*
 * Exposes devicesError as a function value that turns a throwable into text.
 */
package im.qchat.app.ui.settings

private object DevicesErrorMapper : (Throwable) -> String {
    override fun invoke(error: Throwable): String = devicesError(error)
}
