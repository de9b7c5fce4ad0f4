/*
 * Reports a widget error only while the activity's generation still equals the captured one,
 * logging it and marking the item failed without auto-advance.
 */
package widget

import com.lanleto.signage.MainActivity

class WidgetErrorHandler(
    val expectedGeneration: Int,
    val activity: MainActivity,
    val item: ScreenMedia,
) : (String) -> Unit {
    override fun invoke(error: String) {
        if (expectedGeneration != activity.generation) return
        PlayerSync.logger.appendLog(activity, "error", "widget " + item.widgetType + ": " + error)
        activity.failed(item, null, autoAdvance = false, kind = ErrorKind.WIDGET_ERROR)
    }
}
