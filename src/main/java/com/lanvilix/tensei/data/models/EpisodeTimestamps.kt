package com.lanvilix.tensei.data.models

/** An episode's skip times in whole seconds: the opening's start and end, and where the credits start. */
data class EpisodeTimestamps(
    val introStart: Int? = null,
    val introEnd: Int? = null,
    val creditsStart: Int? = null,
) {
    fun hasTimestamps(): Boolean = (introStart != null && introEnd != null) || creditsStart != null
}
