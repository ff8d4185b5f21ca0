/*
 * Immutable snapshot of the extensions screen; the defaults describe a first load with no data.
 */
package com.lanvilix.tensei.extensions

data class ExtensionsUiState(
  val isLoading: Boolean = true,
  val extensions: List<Extension> = emptyList(),
  val error: String? = null,
  val repos: List<RepoState> = emptyList(),
  val refreshMessage: String? = null,
  val updatablePackageNames: Set<String> = emptySet()
)
