/*
 * Pairs a server name and URL with its quality options, which default to an empty list.
 */
package com.lanvilix.tensei.data.models

data class ServerInfo(
    val name: String,
    val url: String,
    val qualities: List<QualityOption> = emptyList()
)
