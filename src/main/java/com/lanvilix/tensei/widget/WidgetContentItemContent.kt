/*
 * Renders one row of the airing schedule widget's lazy list: AiringScheduleWidget.AiringItem draws
 * the entry at the given index in a full-width padded box with the item background, then a 4 dp
 * gap follows.
 */
package com.lanvilix.tensei.widget

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.lazy.LazyItemScope
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding

/**
 * Shared row state is held here, so each call only looks up its index; items must cover every
 * index passed in.
 */
internal class WidgetContentItemContent(
    private val items: List<WidgetAiringEntry>,
    private val itemBgColor: Color,
    private val coverCache: Map<Int, Bitmap?>,
    private val nowTs: Long,
    private val context: Context,
    private val preferEnglish: Boolean,
    private val isDark: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Null when the cover was not cached or failed to decode, and AiringItem receives it as
        // is.
        val bitmap = coverCache[item.id]

        Column {
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp)
                    .background(itemBgColor.cp())
            ) {
                AiringScheduleWidget.AiringItem(
                    item = item,
                    coverBitmap = bitmap,
                    nowTs = nowTs,
                    context = context,
                    preferEnglish = preferEnglish,
                    isDark = isDark
                )
            }
            // The spacer sits outside the colored box, so the gap between rows shows no item
            // background.
            Spacer(modifier = GlanceModifier.height(4.dp))
        }
    }
}
