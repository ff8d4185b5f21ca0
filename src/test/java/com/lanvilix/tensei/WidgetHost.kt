package com.lanvilix.tensei

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import com.lanvilix.tensei.widget.AiringScheduleWidget
import com.lanvilix.tensei.widget.AiringScheduleWidgetReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Does the launcher's part for the airing-schedule widget: binds a widget id to its receiver, asks the widget for
 * that id's views and lays them out at 300 x 400 dp.
 */
object WidgetHost {
    fun show(context: Context): View {
        val manager = AppWidgetManager.getInstance(context)
        val appWidgetId = 1
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, AiringScheduleWidgetReceiver::class.java) }
        shadowOf(manager).addBoundWidget(appWidgetId, info)
        val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(appWidgetId)
        val views = runBlocking(Dispatchers.IO) { AiringScheduleWidget().compose(context, glanceId, size = DpSize(300.dp, 400.dp)) }
        val host = FrameLayout(context)
        host.addView(views.apply(context, host))
        val density = context.resources.displayMetrics.density
        host.measure(
            View.MeasureSpec.makeMeasureSpec((300 * density).toInt(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec((400 * density).toInt(), View.MeasureSpec.EXACTLY),
        )
        host.layout(0, 0, host.measuredWidth, host.measuredHeight)
        return host
    }

    /** The texts of [view] and its descendants, in layout order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The clickable views of [view] and its descendants that show [text]. */
    fun rowShowing(view: View, text: String): View? = when {
        view.hasOnClickListeners() && text in texts(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { rowShowing(view.getChildAt(it), text) }
        else -> null
    }
}
