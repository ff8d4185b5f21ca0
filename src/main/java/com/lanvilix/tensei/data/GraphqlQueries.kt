package com.lanvilix.tensei.data

object GraphqlQueries {
    /**
     * ${'$'} puts a literal dollar sign into the raw string, because a bare $id would be read as a
     * Kotlin template. The query needs the variable id as a non-null Int.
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
     * Returns at most 50 recommendations; any beyond that are not fetched by this query.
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
     * Takes no variables, so it needs no escaped dollar signs.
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
     * Creates the viewer's entry for the media, or updates it when one exists.
     */
    val SAVE_LIST_ENTRY = """
        mutation (${'$'}mediaId: Int!, ${'$'}status: MediaListStatus, ${'$'}progress: Int) {
            SaveMediaListEntry(mediaId: ${'$'}mediaId, status: ${'$'}status, progress: ${'$'}progress) {
                id
                mediaId
                status
                progress
            }
        }
    """.trimIndent()
}
