/*
 * Names three reading layouts: vertical scrolling and two horizontal paging directions.
 */
package com.lanvilix.tensei.ui.screens.manga

enum class ReaderMode { VERTICAL_SCROLL, LEFT_TO_RIGHT, RIGHT_TO_LEFT }
