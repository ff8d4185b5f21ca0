/*
 * Decodes cached cover files, one per schedule entry, into a map keyed by entry id; missing or
 * failed covers are left out.
 */
package com.lanvilix.tensei.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lanvilix.tensei.util.ErrorHandler
import java.io.File

internal fun loadCachedCovers(data: WidgetScheduleData, context: Context): Map<Int, Bitmap?> {
    return data.entries.mapNotNull { entry ->
        val coverFile = File(context.cacheDir, "widget_cover_${entry.id}.jpg")
        // Files of 100 bytes or less are skipped.
        if (coverFile.exists() && coverFile.length() > 100) {
            try {
                // Sample size 2 halves each side, e.g. 400x600 decodes to 200x300.
                val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
                val bitmap = BitmapFactory.decodeFile(coverFile.absolutePath, opts)
                if (bitmap != null) {
                    entry.id to bitmap
                } else null
            } catch (e: Exception) {
                ErrorHandler.ignore("AiringScheduleWidget", "best-effort operation failed", e)
                null
            }
        } else null
    }.toMap()
}
