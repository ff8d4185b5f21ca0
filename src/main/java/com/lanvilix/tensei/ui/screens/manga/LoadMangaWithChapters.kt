package com.lanvilix.tensei.ui.screens.manga

import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.viewmodel.fetchMangaDetail
import com.lanvilix.tensei.viewmodel.loadMangaChapters

internal suspend fun loadMangaWithChapters(viewModel: MainViewModel, manga: MangaMedia) {
    // A failed detail fetch must not prevent the chapters from loading
    runCatching {
        viewModel.fetchMangaDetail(manga.id)
    }

    // Always reached, because any exception from the detail fetch is caught above; chapters load
    // after that fetch ends.
    viewModel.loadMangaChapters(manga.id, manga.title)
}
