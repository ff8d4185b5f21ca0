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
}
