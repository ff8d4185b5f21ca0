/*
 * Hands explore loading to the model's cache-aware loader from non-suspending code.
 */
package com.lanvilix.tensei

fun loadExploreData(model: MainViewModel) {
    model.loadExploreDataWithCache()
}
