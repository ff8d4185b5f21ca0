package com.lanvilix.tensei.extensions

/**
 * One extension repository as the Extensions screen shows it: its label once loaded, or the error.
 */
data class RepoState(
  val url: String,
  val label: String? = null,
  val isLoading: Boolean = true,
  val error: String? = null,
  val extensions: List<Extension> = emptyList()
)
