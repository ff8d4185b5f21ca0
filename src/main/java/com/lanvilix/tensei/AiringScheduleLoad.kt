/*
 * Starts the model's airing schedule fetch from a plain, non-suspending function.
 */
package com.lanvilix.tensei

fun loadAiringSchedule(model: MainViewModel) {
    model.fetchAiringSchedule()
}
