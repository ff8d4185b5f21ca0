/*
 * Draws one cell of an episode grid that sets either the start or the end of a download range,
 * depending on isFrom. The item is read as an episode number. The cell counts as selected when
 * that number equals rangeFrom or rangeTo, matching the side the grid edits. Background and text
 * colours depend on selection and OLED mode. Taps go to an EpisodeRangeClick that shares the range
 * states and the picker-visibility state.
 */
package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class EpisodeItemsContent(
    private val items: List<Any?>,
    private val isFrom: Boolean,
    private val isOled: Boolean,
    private val rangeFrom: MutableIntState,
    private val rangeTo: MutableIntState,
    private val showRangePicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // Every item must be an Int, otherwise this cast throws ClassCastException.
        val ep = items[i] as Int
        val isSelected = if (isFrom) ep == rangeFrom.intValue else ep == rangeTo.intValue
        val shape = RoundedCornerShape(10.dp)
        // Selection takes priority over OLED mode, so a selected cell always uses the primary
        // colour.
        val bgColor =
            when {
                isSelected -> MaterialTheme.colorScheme.primary
                isOled -> Color(0xFF2A2A2A)
                else -> MaterialTheme.colorScheme.surfaceVariant
            }
        val contentColor =
            when {
                // A selected OLED cell uses black text on the primary colour, while every other
                // OLED cell uses white.
                isSelected && isOled -> Color.Black
                isSelected -> Color.White
                isOled -> Color.White
                else -> MaterialTheme.colorScheme.onSurface
            }
        Surface(
            onClick =
                remember(isFrom, ep) {
                    EpisodeRangeClick(
                        isFrom,
                        ep,
                        rangeFrom,
                        rangeTo,
                        showRangePicker,
                    )
                },
            modifier = Modifier.size(52.dp),
            shape = shape,
            color = bgColor,
            contentColor = contentColor,
            content = { EpisodeRangeContent(ep, isSelected) },
        )
    }
}
