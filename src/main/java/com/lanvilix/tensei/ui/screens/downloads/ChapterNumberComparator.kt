/*
 * Orders download tasks by ascending chapter number; compareValues places null chapter numbers
 * before all others.
 */
package com.lanvilix.tensei.ui.screens.downloads

import com.lanvilix.tensei.data.manga.MangaDownloadTask

import kotlin.comparisons.compareValues

class ChapterNumberComparator : Comparator<MangaDownloadTask> {
    override fun compare(a: MangaDownloadTask, b: MangaDownloadTask) = compareValues(a.chapterNumber, b.chapterNumber)
}
