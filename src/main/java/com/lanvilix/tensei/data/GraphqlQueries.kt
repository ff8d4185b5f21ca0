/*
 * Keeps GraphQL request texts for the AniList API as read-only strings on one object: queries for
 * media, people, lists, schedules and users, and mutations that save, delete or favourite on the
 * viewer's account. Each text opens by declaring its variables, and a request must carry variables
 * with the same names and types; any variable marked with ! must be present. The ids link the
 * texts to each other. The id from GET_VIEWER is a user id of the kind that GET_USER_ANIME_LIST,
 * GET_USER_STATS and GET_USER_ACTIVITY take. The list queries return entries that carry both the
 * mediaId that SAVE_LIST_ENTRY takes and the entry id that DELETE_LIST_ENTRY takes.
 */
package com.lanvilix.tensei.data

/**
 * As an object it is created once, on first access, and every val is built at that moment, so each
 * trimIndent call runs a single time rather than per request. Inside each raw string, ${'$'} is a
 * template whose value is a lone dollar sign. It is needed because a bare $ followed by a name
 * would be read as Kotlin interpolation. For example, the text ${'$'}id: Int! comes out as $id:
 * Int!, which is the GraphQL variable. trimIndent then drops the first and last blank lines and
 * the common leading indentation, so the query line starts at column zero while nested lines keep
 * their relative indent.
 */
object GraphqlQueries {
    /**
     * Needs the AniList media id as a non-null Int. With id 5, Media is resolved for id 5 and type
     * ANIME, so an id that names a manga matches no anime. Only the root is limited to ANIME. The
     * relations field is given no type filter, so an edge's node may be another kind of media;
     * relationType and format are what tell the edges apart. Each node carries the same title pair
     * as the root, plus the cover, episode count, score and nextAiringEpisode's episode number.
     */
    val GET_ANIME_RELATIONS = """
        query (${'$'}id: Int!) {
            Media(id: ${'$'}id, type: ANIME) {
                id
                title { romaji english }
                relations {
                    edges {
                        relationType
                        node {
                            id
                            title { romaji english }
                            coverImage { extraLarge }
                            episodes
                            averageScore
                            format
                            nextAiringEpisode { episode }
                        }
                    }
                }
            }
        }
    """.trimIndent()

    /**
     * Takes the same non-null id as GET_ANIME_RELATIONS and returns each recommended media wrapped
     * in mediaRecommendation under nodes. Because perPage is 50 and no page argument is given,
     * only the first page of at most 50 comes back. No pageInfo is asked for, so a response cannot
     * tell whether more recommendations exist. Unlike the relation nodes, these nodes omit
     * nextAiringEpisode and relationType, so this query gives no airing progress and no link type.
     */
    val GET_ANIME_RECOMMENDATIONS = """
        query (${'$'}id: Int!) {
            Media(id: ${'$'}id, type: ANIME) {
                id
                recommendations(perPage: 50) {
                    nodes {
                        mediaRecommendation {
                            id
                            title { romaji english }
                            coverImage { extraLarge }
                            episodes
                            averageScore
                            format
                        }
                    }
                }
            }
        }
    """.trimIndent()

    /**
     * Declares no variables, so it is sent with none. It is not wrapped in Page, so the whole tag
     * collection comes back in one response. Nothing in the query filters on isAdult; instead each
     * tag's isAdult flag is returned, which lets adult tags be told apart from the rest. A tag's
     * name is the kind of value that GET_EXPLORE_MEDIA accepts in its tags list, which it passes
     * on as tag_in.
     */
    val GET_ALL_TAGS = """
        query {
            MediaTagCollection {
                id
                name
                description
                category
                rank
                isAdult
            }
        }
    """.trimIndent()

    /**
     * The signed-in user; needs the bearer token.
     */
    val GET_VIEWER = """
        query {
            Viewer {
                id
                name
                avatar { large medium }
                statistics { anime { count episodesWatched minutesWatched meanScore } }
            }
        }
    """.trimIndent()

    /**
     * All anime list entries of one user, grouped by AniList into lists by status.
     */
    val GET_USER_ANIME_LIST = """
        query (${'$'}userId: Int!) {
            MediaListCollection(userId: ${'$'}userId, type: ANIME) {
                lists {
                    name
                    status
                    entries {
                        id
                        mediaId
                        status
                        progress
                        score
                        media {
                            id
                            idMal
                            title { romaji english }
                            coverImage { extraLarge large medium }
                            bannerImage
                            episodes
                            nextAiringEpisode { episode }
                            status
                            averageScore
                            genres
                            seasonYear
                            format
                            siteUrl
                        }
                    }
                }
            }
        }
    """.trimIndent()


    /**
     * One anime with what the detail screen shows, by AniList id or by MyAnimeList id (idMal).
     */
    val GET_ANIME_DETAILS = """
        query (${'$'}id: Int, ${'$'}idMal: Int) {
            Media(id: ${'$'}id, idMal: ${'$'}idMal, type: ANIME) {
                id
                idMal
                title { romaji english native }
                coverImage { extraLarge large medium }
                bannerImage
                description
                episodes
                status
                genres
                averageScore
                seasonYear
                format
                siteUrl
                nextAiringEpisode { episode }
                characters(sort: ROLE, perPage: 25) { nodes { id name { full native } image { large } } }
                staff(perPage: 25) { edges { role node { id name { full native } image { large } } } }
                studios(isMain: true) { nodes { id name } }
                trailer { id site }
            }
        }
    """.trimIndent()

    /**
     * Every character of an anime (AniList pages them; the first 50 are enough here).
     */
    val GET_ALL_CHARACTERS = """
        query (${'$'}id: Int!) {
            Media(id: ${'$'}id, type: ANIME) {
                characters(sort: ROLE, perPage: 50) { nodes { id name { full native } image { large } } }
            }
        }
    """.trimIndent()

    /**
     * Every staff member of an anime with their occupations.
     */
    val GET_ALL_STAFF = """
        query (${'$'}id: Int!) {
            Media(id: ${'$'}id, type: ANIME) {
                staff(perPage: 50) { nodes { id name { full native } image { large } primaryOccupations } }
            }
        }
    """.trimIndent()

    /**
     * A character and the media they appear in.
     */
    val GET_CHARACTER = """
        query (${'$'}id: Int!) {
            Character(id: ${'$'}id) {
                id
                name { full native }
                image { large }
                description
                media(perPage: 50) { nodes { id title { romaji english } coverImage { extraLarge } format } }
            }
        }
    """.trimIndent()

    /**
     * A staff member and the media they worked on, with their role in each.
     */
    val GET_STAFF = """
        query (${'$'}id: Int!) {
            Staff(id: ${'$'}id) {
                id
                name { full native }
                image { large }
                description
                primaryOccupations
                staffMedia(perPage: 50) { edges { staffRole node { id title { romaji english } coverImage { extraLarge } format } } }
            }
        }
    """.trimIndent()

    /**
     * Creates the viewer's entry for the media, or updates it when one exists.
     */
    val SAVE_LIST_ENTRY = """
        mutation (${'$'}mediaId: Int!, ${'$'}status: MediaListStatus, ${'$'}progress: Int, ${'$'}score: Float) {
            SaveMediaListEntry(mediaId: ${'$'}mediaId, status: ${'$'}status, progress: ${'$'}progress, score: ${'$'}score) {
                id
                mediaId
                status
                progress
                score
            }
        }
    """.trimIndent()

    /**
     * A manga with its characters, staff, recommendations and relations; the viewer's list entry comes from
     * GET_USER_MANGA_LIST.
     */
    val GET_MANGA_DETAIL = """
        query (${'$'}id: Int!) {
            Media(id: ${'$'}id, type: MANGA) {
                id
                title { romaji english }
                coverImage { extraLarge large medium }
                bannerImage
                description
                chapters
                volumes
                status
                genres
                averageScore
                format
                characters(perPage: 25) { nodes { id name { full native } image { large medium } } }
                staff(perPage: 25) { edges { role node { id name { full native } image { large medium } } } }
                recommendations(perPage: 25) {
                    nodes { mediaRecommendation { id title { romaji english } coverImage { extraLarge large } format averageScore chapters } }
                }
                relations {
                    edges { relationType node { id title { romaji english } coverImage { extraLarge large } chapters averageScore format type } }
                }
            }
        }
    """.trimIndent()

    /**
     * All manga list entries of one user, by name.
     */
    val GET_USER_MANGA_LIST = """
        query (${'$'}userName: String) {
            MediaListCollection(userName: ${'$'}userName, type: MANGA) {
                lists {
                    name
                    status
                    entries {
                        id
                        mediaId
                        status
                        progress
                        score
                        media { id title { romaji english } coverImage { extraLarge large medium } format averageScore chapters }
                    }
                }
            }
        }
    """.trimIndent()

    /**
     * Takes the id of a list entry, not the media's id. That is the id field that
     * GET_USER_ANIME_LIST, GET_USER_MANGA_LIST and SAVE_LIST_ENTRY return for each entry. For
     * example, an entry with id 900 and mediaId 21 is removed by sending id 900; sending 21 would
     * name some other entry or none. The response carries only deleted, so it reports whether the
     * delete happened but returns no entry fields. Like SAVE_LIST_ENTRY, it changes the signed-in
     * user's list, so the request needs the bearer token.
     */
    val DELETE_LIST_ENTRY = """
        mutation (${'$'}id: Int!) {
            DeleteMediaListEntry(id: ${'$'}id) { deleted }
        }
    """.trimIndent()

    /**
     * One anime with the fields the list entries carry.
     */
    val GET_MEDIA = """
        query (${'$'}id: Int!) {
            Media(id: ${'$'}id, type: ANIME) {
                id
                idMal
                title { romaji english }
                coverImage { extraLarge large medium }
                bannerImage
                episodes
                nextAiringEpisode { episode }
                status
                averageScore
                genres
                seasonYear
                format
                siteUrl
            }
        }
    """.trimIndent()

    /**
     * One page of anime or manga for the explore rows, search and its browse lists, ordered by sort; status, title
     * search, tags, season and seasonYear filter when given.
     */
    val GET_EXPLORE_MEDIA = """
        query (${'$'}type: MediaType, ${'$'}sort: [MediaSort], ${'$'}status: MediaStatus, ${'$'}page: Int, ${'$'}perPage: Int, ${'$'}search: String, ${'$'}tags: [String], ${'$'}season: MediaSeason, ${'$'}seasonYear: Int) {
            Page(page: ${'$'}page, perPage: ${'$'}perPage) {
                media(type: ${'$'}type, sort: ${'$'}sort, status: ${'$'}status, search: ${'$'}search, tag_in: ${'$'}tags, season: ${'$'}season, seasonYear: ${'$'}seasonYear, isAdult: false) {
                    id
                    idMal
                    title { romaji english }
                    coverImage { extraLarge large medium }
                    bannerImage
                    episodes
                    chapters
                    nextAiringEpisode { episode }
                    status
                    averageScore
                    genres
                    seasonYear
                    format
                    siteUrl
                    isAdult
                }
            }
        }
    """.trimIndent()

    /**
     * The episodes airing between two times (Unix seconds), earliest first.
     */
    val GET_AIRING_SCHEDULE = """
        query (${'$'}from: Int, ${'$'}to: Int) {
            Page(page: 1, perPage: 100) {
                airingSchedules(airingAt_greater: ${'$'}from, airingAt_lesser: ${'$'}to, sort: TIME) {
                    id
                    airingAt
                    episode
                    media {
                        id
                        title { romaji english }
                        coverImage { extraLarge large medium }
                        genres
                        isAdult
                    }
                }
            }
        }
    """.trimIndent()

    /**
     * One user's anime statistics, for the profile.
     */
    val GET_USER_STATS = """
        query (${'$'}id: Int!) {
            User(id: ${'$'}id) {
                statistics { anime { count episodesWatched minutesWatched meanScore } }
            }
        }
    """.trimIndent()

    /**
     * One user's favourite anime.
     */
    val GET_USER_FAVORITES = """
        query (${'$'}id: Int!) {
            User(id: ${'$'}id) {
                favourites { anime { nodes { id title { romaji english } coverImage { large medium } } } }
            }
        }
    """.trimIndent()

    /**
     * The viewer's favourite manga; needs the bearer token.
     */
    val GET_MANGA_FAVORITES = """
        query {
            Viewer {
                favourites { manga { nodes { id title { romaji english } coverImage { large medium } } } }
            }
        }
    """.trimIndent()

    /**
     * One user's latest list activities of a type (ANIME_LIST or MANGA_LIST), newest first.
     */
    val GET_USER_ACTIVITY = """
        query (${'$'}userId: Int!, ${'$'}type: ActivityType) {
            Page(page: 1, perPage: 30) {
                activities(userId: ${'$'}userId, type: ${'$'}type, sort: ID_DESC) {
                    ... on ListActivity {
                        createdAt
                        status
                        progress
                        media { id title { romaji english } coverImage { large medium } }
                    }
                }
            }
        }
    """.trimIndent()

    /**
     * Adds the anime or manga to the viewer's favourites, or takes it out when it is one.
     */
    val TOGGLE_FAVOURITE = """
        mutation (${'$'}animeId: Int, ${'$'}mangaId: Int) {
            ToggleFavourite(animeId: ${'$'}animeId, mangaId: ${'$'}mangaId) {
                anime { nodes { id } }
                manga { nodes { id } }
            }
        }
    """.trimIndent()
}
