package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.runtime.MutableState

// Sets isAtTop when the list sits on its first item with no scroll offset.
internal class IsAtTopCollector(
  private val isAtTop: MutableState<Boolean>
) : kotlinx.coroutines.flow.FlowCollector<Pair<Int, Int>> {
  override suspend fun emit(value: Pair<Int, Int>) {
    val (index, offset) = value
    // Any later item or nonzero offset counts as not at top; for example (0, 5) gives false.
    isAtTop.value = index == 0 && offset == 0
  }
}
