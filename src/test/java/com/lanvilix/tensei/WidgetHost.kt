/*
 * Renders the airing-schedule widget in a test as a launcher would. show binds widget id 1 to
 * AiringScheduleWidgetReceiver in Robolectric's AppWidgetManager and has Glance compose the
 * RemoteViews for that id. It inflates them into a FrameLayout, fits the row list with an adapter
 * built from its collection items, and measures and lays out the host at 300 x 400 dp. texts then
 * reads that tree, list rows included, in order.
 */
package com.lanvilix.tensei

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews.RemoteCollectionItems
import android.widget.RemoteViews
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
        // Any id works as long as the same one is bound here and looked up below.
        val appWidgetId = 1
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, AiringScheduleWidgetReceiver::class.java) }
        shadowOf(manager).addBoundWidget(appWidgetId, info)
        val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(appWidgetId)
        // runBlocking waits for the suspending compose, which runs on Dispatchers.IO instead of
        // the test thread.
        val views = runBlocking(Dispatchers.IO) { AiringScheduleWidget().compose(context, glanceId, size = DpSize(300.dp, 400.dp)) }
        val host = FrameLayout(context)
        // apply inflates the RemoteViews with host as parent, giving real views to add.
        host.addView(views.apply(context, host))
        // Robolectric leaves the row list without its adapter: the rows are applied here as a launcher's list would.
        val action = RemoteViews::class.java.getDeclaredField("mActions").apply { isAccessible = true }.get(views)
            .let { it as List<*> }.first { it!!.javaClass.simpleName == "SetRemoteCollectionItemListAdapterAction" }!!
        val items = action.javaClass.getDeclaredField("mItems").apply { isAccessible = true }.get(action) as RemoteCollectionItems
        (host.findViewById<View>(action.javaClass.superclass.getDeclaredField("mViewId").apply { isAccessible = true }.getInt(action)) as ListView)
            .adapter = object : BaseAdapter() {
                override fun getCount() = items.itemCount
                override fun getItem(position: Int) = items.getItemView(position)
                override fun getItemId(position: Int) = items.getItemId(position)
                // Each row is the item's RemoteViews inflated against the list.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup) = items.getItemView(position).apply(context, parent)
            }
        // Sizes are in dp, so they are multiplied by density for pixels: 300 dp at density 2 is
        // 600 px.
        val density = context.resources.displayMetrics.density
        host.measure(
            View.MeasureSpec.makeMeasureSpec((300 * density).toInt(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec((400 * density).toInt(), View.MeasureSpec.EXACTLY),
        )
        // Laid out at the measured size so every view has its bounds before texts is read.
        host.layout(0, 0, host.measuredWidth, host.measuredHeight)
        return host
    }

    /** The texts of [view] and its descendants (a list's rows from its adapter), in layout order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is AdapterView<*> -> (0 until view.adapter.count).flatMap { texts(view.adapter.getView(it, null, view)) }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
