/*
 * Enumerates four download modes: ALL, UNDOWNLOADED, SELECTIVE and RANGE.
 */
package com.lanvilix.tensei.ui.screens.downloads

enum class DownloadMode { ALL, UNDOWNLOADED, SELECTIVE, RANGE }
