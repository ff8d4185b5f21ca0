package com.lanvilix.tensei.data.models

/** A manga list activity of the signed-in AniList user, as the profile's manga history lists it. */
typealias MangaActivityNode = SimpleActivityEntry
