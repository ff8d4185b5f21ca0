/*
 * Calls the imported fetchMangaLists extension on the model and returns its Boolean result.
 */
package com.lanvilix.tensei

import com.lanvilix.tensei.viewmodel.fetchMangaLists

suspend fun fetchHomeMangaLists(model: MainViewModel): Boolean {
    return model.fetchMangaLists()
}
