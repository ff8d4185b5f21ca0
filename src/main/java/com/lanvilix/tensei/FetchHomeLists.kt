/*
 * Suspends on the model's list fetch and returns its Boolean result unchanged.
 */
package com.lanvilix.tensei

suspend fun fetchHomeLists(model: MainViewModel): Boolean {
    return model.fetchLists()
}
