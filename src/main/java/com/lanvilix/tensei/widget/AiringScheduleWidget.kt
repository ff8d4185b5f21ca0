/*
 * Builds a home-screen widget that lists episodes airing in the next seven days. On each update,
 * provideGlance reads the sign-in token and the title preference from the app's shared
 * preferences. It fetches the schedule through WidgetScheduleFetcher, writes missing covers to the
 * cache directory with cacheCovers, and takes loadCachedCovers' result as the cover cache. It then
 * sorts entries by airing time before composing. AiringItem draws one row whose tap starts
 * MainActivity with the anime id in the widget_anime_id extra, and timeUntil turns airingAt into
 * the countdown label.
 */
package com.lanvilix.tensei.widget

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.lanvilix.tensei.MainActivity
import com.lanvilix.tensei.R
import com.lanvilix.tensei.data.AnimeRepository
import com.lanvilix.tensei.data.models.isAdultContent
import com.lanvilix.tensei.executeRequest
import com.lanvilix.tensei.util.ErrorHandler
import okhttp3.Request
import java.io.File

/** One upcoming episode as the widget shows it; airingAt is in Unix seconds. */
data class WidgetAiringEntry(
    val id: Int,
    val title: String,
    val titleEnglish: String?,
    val coverUrl: String,
    val episode: Int,
    val airingAt: Long,
)

data class WidgetScheduleData(val entries: List<WidgetAiringEntry>)

object WidgetScheduleFetcher {
    /** The episodes airing in the coming week; empty when AniList can't be reached. */
    suspend fun quickFetch(token: String?): WidgetScheduleData {
        // Unix seconds, matching airingAt; the window ends 604800 seconds (7 × 24 × 3600) later.
        val now = System.currentTimeMillis() / 1000
        // orEmpty turns a null result into an empty list, so the widget then shows "No upcoming
        // episodes" instead of failing.
        val entries = AnimeRepository().fetchAiringSchedule(token, now, now + 7 * 24 * 3600).orEmpty().mapNotNull { entry ->
            val media = entry.media?.takeUnless { isAdultContent(it.isAdult, it.genres) } ?: return@mapNotNull null
            // The title falls back from romaji to English to "Unknown". The cover takes the first
            // of large, medium and extraLarge, otherwise an empty string, which cacheCovers skips.
            WidgetAiringEntry(
                id = media.id,
                title = media.title?.romaji ?: media.title?.english ?: "Unknown",
                titleEnglish = media.title?.english,
                coverUrl = media.coverImage?.large ?: media.coverImage?.medium ?: media.coverImage?.extraLarge ?: "",
                episode = entry.episode,
                airingAt = entry.airingAt,
            )
        }
        return WidgetScheduleData(entries)
    }
}

/** Downloads the covers not cached yet to cacheDir/widget_cover_<id>.jpg; a failed one is skipped. */
suspend fun cacheCovers(context: Context, entries: List<WidgetAiringEntry>) {
    // Requests run one at a time in list order, so a slow cover delays the ones after it.
    for (entry in entries) {
        // The file is keyed by anime id, so several episodes of one anime share one cover file.
        val file = File(context.cacheDir, "widget_cover_${entry.id}.jpg")
        // A cached file of 100 bytes or fewer counts as incomplete and is fetched again.
        if (entry.coverUrl.isBlank() || (file.exists() && file.length() > 100)) continue
        try {
            // use closes the response even if reading the body throws; a non-success status writes
            // nothing and leaves any earlier file as it was.
            executeRequest(Request.Builder().url(entry.coverUrl).build()).use { response ->
                if (response.isSuccessful) file.writeBytes(response.body.bytes())
            }
        } catch (e: Exception) {
            // A failure for one cover is logged and the loop moves on to the next entry.
            ErrorHandler.ignore("AiringScheduleWidget", "best-effort operation failed", e)
        }
    }
}

/**
 * Glance text styles and backgrounds take a ColorProvider rather than a Color; this wraps one.
 */
fun Color.cp(): ColorProvider = ColorProvider(this)

/**
 * The home-screen widget: the coming week's episodes, earliest first, each with its cover and the time left; a row
 * opens its anime in the app.
 */
class AiringScheduleWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // This is the same preference file MainActivity uses, so the widget sees the app's sign-in
        // token; a missing token reaches the fetch as null.
        val prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
        val fresh = fetchFreshSchedule(prefs.getString(MainActivity.TOKEN_KEY, null))
        // Covers are written to disk before the cache is read, so covers downloaded in this update
        // can be included.
        cacheFreshCovers(context, fresh)
        val coverCache = loadCachedCovers(fresh, context)
        // sortedWith is stable, so entries airing at the same second keep their fetched order.
        val items = fresh.entries.sortedWith(WidgetAiringAtComparator())
        // Kotlin's infix and binds tighter than ==, so uiMode is masked first and then compared
        // with UI_MODE_NIGHT_YES.
        val isDark = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        val preferEnglish = prefs.getBoolean("prefer_english_titles", false)
        // Taken once per update, so every countdown is relative to this moment until the next
        // update, not live.
        val nowTs = System.currentTimeMillis() / 1000
        provideContent {
            // Built inside provideContent from the sorted items, the row colour, covers and
            // settings, then called once per index by the LazyColumn below.
            val itemContent = WidgetContentItemContent(
                items, if (isDark) Color(0xFF2A2A2A) else Color(0xFFF2F2F2), coverCache, nowTs, context, preferEnglish, isDark,
            )
            Column(GlanceModifier.fillMaxSize().background((if (isDark) Color(0xFF121212) else Color.White).cp()).padding(8.dp)) {
                Text(
                    "Airing Schedule",
                    style = TextStyle(color = textColor(isDark).cp(), fontSize = 16.sp, fontWeight = FontWeight.Bold),
                    modifier = GlanceModifier.padding(bottom = 6.dp),
                )
                if (items.isEmpty()) {
                    Text("No upcoming episodes", style = TextStyle(color = textColor(isDark).cp()))
                } else {
                    LazyColumn {
                        items(items.size, WidgetContentItemKey(items)) { index -> itemContent(this, index) }
                    }
                }
            }
        }
    }

    companion object {
        private fun textColor(isDark: Boolean) = if (isDark) Color.White else Color.Black

        /** "in 2h 5m", "in 3d 4h", or "Aired" once the time has passed. */
        fun timeUntil(airingAt: Long, nowTs: Long): String {
            // Integer division truncates toward zero, so from 59 seconds after airing to 59
            // seconds before, minutes is 0 and the label reads "in 0m"; only a full minute past
            // gives "Aired". Example: 93600 s ahead is 1560 minutes, 1560 / 1440 = 1 day and 1560
            // / 60 % 24 = 2 hours, so "in 1d 2h".
            val minutes = (airingAt - nowTs) / 60
            return when {
                minutes < 0 -> "Aired"
                minutes < 60 -> "in ${minutes}m"
                minutes < 24 * 60 -> "in ${minutes / 60}h ${minutes % 60}m"
                else -> "in ${minutes / (24 * 60)}d ${minutes / 60 % 24}h"
            }
        }

        @Composable
        fun AiringItem(item: WidgetAiringEntry, coverBitmap: Bitmap?, nowTs: Long, context: Context, preferEnglish: Boolean, isDark: Boolean) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the widget starts the activity from outside
            // any activity; CLEAR_TOP clears activities above an existing MainActivity in that
            // task. DetailsTest launches with this same widget_anime_id extra.
            val intent = Intent(context, MainActivity::class.java)
                .putExtra("widget_anime_id", item.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // A null or blank English title falls back to the romaji-first title even when English
            // is preferred.
            val title = if (preferEnglish && !item.titleEnglish.isNullOrBlank()) item.titleEnglish else item.title
            Row(
                modifier = GlanceModifier.fillMaxWidth().padding(6.dp).cornerRadius(8.dp).clickable(actionStartActivity(intent)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Without a cached bitmap, the 40×56 dp cover slot shows the widget_item_bg
                // drawable.
                Image(
                    provider = if (coverBitmap != null) ImageProvider(coverBitmap) else ImageProvider(R.drawable.widget_item_bg),
                    contentDescription = title,
                    modifier = GlanceModifier.size(40.dp, 56.dp).cornerRadius(4.dp),
                )
                Spacer(GlanceModifier.width(8.dp))
                // defaultWeight gives the text column the width left over after the cover and
                // spacer.
                Column(GlanceModifier.defaultWeight()) {
                    Text(title, maxLines = 2, style = TextStyle(color = textColor(isDark).cp(), fontWeight = FontWeight.Medium))
                    Spacer(GlanceModifier.height(2.dp))
                    Text(
                        "Episode ${item.episode} · ${timeUntil(item.airingAt, nowTs)}",
                        style = TextStyle(color = Color.Gray.cp(), fontSize = 12.sp),
                    )
                }
            }
        }
    }
}

/** Declared in the manifest with @xml/airing_schedule_widget_info; the launcher asks it for updates. */
class AiringScheduleWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = AiringScheduleWidget()
}
