/*
 * Loads startup data in stages that stop early: nothing without a token and a login provider, and
 * only home data without a token.
 */
package com.lanvilix.tensei

import com.lanvilix.tensei.api.myanimelist.LoginProvider
import com.lanvilix.tensei.viewmodel.fetchAniListFavorites
import com.lanvilix.tensei.viewmodel.loadAniListFavoritesFromStorage

suspend fun loadInitialData(model: MainViewModel, hasToken: Boolean) {
    if (!hasToken && model._loginProvider.value == LoginProvider.NONE) return

    model.loadHomeDataWithCache()
    if (!hasToken) return

    // Stored favorites are loaded before the network fetch runs.
    model.loadAniListFavoritesFromStorage()
    model.fetchAniListFavorites()
}
