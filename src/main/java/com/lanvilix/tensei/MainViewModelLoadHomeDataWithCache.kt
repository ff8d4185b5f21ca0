/*
 * Loads home data in two stages: the user load runs and is awaited first, then anime and manga
 * list loads start together, and each outcome goes into its own BooleanRef for the caller.
 */
package com.lanvilix.tensei

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

suspend fun CoroutineScope.loadHomeDataWithCacheBody(userSuccess: Ref.BooleanRef, listsSuccess: Ref.BooleanRef, mangaListsSuccess: Ref.BooleanRef, model: MainViewModel) {
    val userDeferred = async { model.loadHomeUser() }
    // The lists start whatever this result is.
    userSuccess.element = userDeferred.await()
    // Anime and manga lists load in parallel once the user is known
    val listsDeferred = async { model.loadHomeLists() }
    val mangaListsDeferred = async { model.loadHomeMangaLists() }
    listsSuccess.element = listsDeferred.await()
    mangaListsSuccess.element = mangaListsDeferred.await()
}
